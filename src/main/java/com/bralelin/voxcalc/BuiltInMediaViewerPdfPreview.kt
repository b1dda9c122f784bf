/*
 * Renders one PDF page for the viewer from the temp file, at the index held in the page-index
 * state; other categories or a missing temp file yield null.
 */
package com.bralelin.voxcalc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.io.File

fun pdfPreviewForViewer(
    category: VaultCategory,
    tempFileState: State<File?>,
    pdfPageIndexState: MutableState<Int>
): PdfPreviewResult? {
    return if (category == VaultCategory.PDF && tempFileState.value != null) {
        renderPdfPageForViewer(
            tempFileState.value!!,
            pdfPageIndexState.value
        )
    } else {
        null
    }
}
