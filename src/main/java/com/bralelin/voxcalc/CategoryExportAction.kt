/*
 * Runs an export of the selected items from one category: it sets the processing title, message
 * and flag, exports on the IO dispatcher, then closes the confirmation, reports the count and
 * resets the selection.
 */
package com.bralelin.voxcalc

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun categoryExportAction(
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
    // The count comes from the selection as it is now, and the export reads the same set before
    // the reset below clears it.
    processingMessage.value = "Decrypting and exporting ${selectedFiles.value.size} selected item(s). Please wait..."
    isProcessing.value = true
    val exported = withContext(Dispatchers.IO) {
        exportSelectedFiles(context, category, selectedFiles.value)
    }
    confirmExport.value = false
    exportMessage.value = "$exported file(s) exported successfully."
    categoryResetSelection(selectMode, selectedFiles)
    // The processing flag is cleared last, so the progress stays up until the selection has been
    // reset.
    isProcessing.value = false
}
