/*
 * Pairs an optional preview bitmap with the document's page count.
 */
package com.bralelin.voxcalc

import android.graphics.Bitmap

data class PdfPreviewResult(
    val bitmap: Bitmap?,
    val pageCount: Int
)
