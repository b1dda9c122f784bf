/*
 * Describes one audio file by URI, name, size, duration and add time.
 */
package com.bralelin.voxcalc

import android.net.Uri

data class DeviceAudioItem(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val durationMs: Long,
    val dateAdded: Long
)
