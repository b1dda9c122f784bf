/*
 * Imports the pending URIs into a category behind a processing indicator. Copies run on the IO
 * dispatcher, and the file and folder lists are reloaded only after every copy has finished. The
 * move dialog then closes and the manual-delete helper opens.
 */
package com.bralelin.voxcalc

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun securePendingFiles(
    context: Context,
    category: VaultCategory,
    processingTitle: MutableState<String>,
    pendingUris: MutableState<List<Uri>>,
    processingMessage: MutableState<String>,
    isProcessing: MutableState<Boolean>,
    files: MutableState<List<File>>,
    folders: MutableState<List<File>>,
    showMoveDialog: MutableState<Boolean>,
    showManualDeleteHelper: MutableState<Boolean>
) {
    processingTitle.value = "Securing File"
    processingMessage.value = "Encrypting and moving ${pendingUris.value.size} file(s) into Private Space. Please wait..."
    isProcessing.value = true

    // The copies run one after another and block, so they are moved off the caller's dispatcher.
    withContext(Dispatchers.IO) {
        pendingUris.value.forEach { uri ->
            copyFileToCategory(context, uri, category)
        }
    }

    // This runs after withContext returns, so the reloaded lists include every file just copied.
    files.value = loadCategoryFiles(context, category)
    folders.value = loadCategoryFolders(context, category)
    showMoveDialog.value = false
    showManualDeleteHelper.value = true
    isProcessing.value = false
}
