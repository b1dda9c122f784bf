/*
 * Decodes the temp file into a bitmap only for the photos category; other categories or no temp
 * file give null.
 */
package com.bralelin.voxcalc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.State
import java.io.File

fun photoBitmapForViewer(
    category: VaultCategory,
    tempFileState: State<File?>
): Bitmap? {
    return if (category == VaultCategory.PHOTOS && tempFileState.value != null) {
        // decodeFile also returns null when the file cannot be decoded.
        BitmapFactory.decodeFile(tempFileState.value!!.absolutePath)
    } else {
        null
    }
}
