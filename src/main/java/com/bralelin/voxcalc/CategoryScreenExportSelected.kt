/*
 * Passes the current set of selected entries to exportSelectedFiles and returns its Int result
 * unchanged.
 */
package com.bralelin.voxcalc

import android.content.Context
import androidx.compose.runtime.MutableState

fun runExportSelectedFiles(
    context: Context,
    category: VaultCategory,
    selectedFiles: MutableState<Set<String>>
): Int {
    return exportSelectedFiles(
        context,
        category,
        selectedFiles.value
    )
}
