/*
 * Builds the viewer's document preview only for the documents category when a temp file exists;
 * otherwise returns null.
 */
package com.bralelin.voxcalc

import androidx.compose.runtime.State
import java.io.File

fun documentPreviewForViewer(
    category: VaultCategory,
    currentFile: File?,
    tempFileState: State<File?>
): DocumentPreviewResult? {
    return if (category == VaultCategory.DOCUMENTS && tempFileState.value != null) {
        // The display name comes from the current file, falling back to "Document" when there is
        // none.
        buildDocumentPreviewForViewer(
            tempFileState.value!!,
            cleanDisplayName(currentFile?.name ?: "Document")
        )
    } else {
        null
    }
}
