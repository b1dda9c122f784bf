/*
 * Copies each pending URI into the given folder on the IO dispatcher, then reloads the folder's
 * file list, closes the move dialog and opens the manual delete helper, with the processing flag
 * raised for the whole run.
 */
package com.bralelin.voxcalc

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun folderMoveAction(
    folder: File,
    processingTitle: MutableState<String>,
    pendingUris: MutableState<List<Uri>>,
    processingMessage: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    context: Context,
    files: MutableState<List<File>>,
    showMoveDialog: MutableState<Boolean>,
    showManualDeleteHelper: MutableState<Boolean>
) {
    processingTitle.value = "Securing File"
    processingMessage.value = "Encrypting and moving ${pendingUris.value.size} file(s) into ${folder.name}. Please wait..."
    isProcessing.value = true
    withContext(Dispatchers.IO) {
        // Copies run one at a time in list order.
        pendingUris.value.forEach { uri -> context.copyFileToFolder(uri, folder) }
    }
    // The list is reloaded only after every copy has finished.
    files.value = folder.loadFolderFiles()
    showMoveDialog.value = false
    showManualDeleteHelper.value = true
    isProcessing.value = false
}
