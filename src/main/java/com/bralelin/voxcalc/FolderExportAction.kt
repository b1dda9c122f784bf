/*
 * Runs an export of a folder's selected items the same way as the category version, but clears the
 * selection through folderResetSelection.
 */
package com.bralelin.voxcalc

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun folderExportAction(
    processingTitle: MutableState<String>,
    selectedFiles: MutableState<Set<String>>,
    processingMessage: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    context: Context,
    category: VaultCategory,
    confirmExport: MutableState<Boolean>,
    exportMessage: MutableState<String>,
    selectMode: MutableState<Boolean>
) {
    processingTitle.value = "Exporting File"
    processingMessage.value = "Decrypting and exporting ${selectedFiles.value.size} selected item(s). Please wait..."
    isProcessing.value = true
    // Running on the IO dispatcher keeps decryption off the main thread, and the state writes
    // after it resume on the caller's context.
    val exported = withContext(Dispatchers.IO) { exportSelectedFiles(context, category, selectedFiles.value) }
    confirmExport.value = false
    exportMessage.value = "$exported file(s) exported successfully."
    folderResetSelection(selectMode, selectedFiles)
    // The export count message is set before the processing flag drops, so it is ready when the
    // progress view closes.
    isProcessing.value = false
}
