/*
 * Holds a document preview as text pages, with a fallback message.
 */
package com.bralelin.voxcalc

data class DocumentPreviewResult(
    val title: String,
    val typeLabel: String,
    val pages: List<String>,
    val message: String = "No readable text found in this document."
)
