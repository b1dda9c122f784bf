/*
 * File-system helpers for the vault: each category has a directory under the app's private files,
 * with a parallel trash tree of the same layout. Imports are encrypted into files named with a
 * millisecond prefix and a .vox suffix, which cleanDisplayName strips for display and export.
 * Previews fall back to an empty result on any failure.
 */
package com.bralelin.voxcalc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Environment.*
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.zip.ZipFile

fun categoryDir(context: Context, category: VaultCategory, root: String = "vox_vault") =
    File(File(context.filesDir, root), category.folder).apply { mkdirs() }

fun trashDir(context: Context, category: VaultCategory) = categoryDir(context, category, "vox_trash")

fun File.isEncryptedVaultFile() = name.endsWith(".vox")

/**
 * Strips .vox and one leading run of digits and an underscore, e.g. "1712_photo.png.vox" becomes
 * "photo.png".
 */
fun cleanDisplayName(name: String) = name.removeSuffix(".vox").replace(Regex("^\\d+_"), "")

/**
 * A null listing, as for a missing directory, becomes an empty list; hidden entries are skipped.
 */
private fun File.children(directories: Boolean) = listFiles { f -> f.isDirectory == directories && !f.isHidden }?.toList().orEmpty()

fun File.loadFolderFiles() = children(false)

fun loadCategoryFiles(context: Context, category: VaultCategory) = categoryDir(context, category).loadFolderFiles()

fun loadCategoryFolders(context: Context, category: VaultCategory) = categoryDir(context, category).children(true)

fun Context.copyFileToFolder(uri: Uri, folder: File) {
    // Falls back from the provider's display name to the URI's last segment, then to "file".
    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
    contentResolver.openInputStream(uri)?.use {
        VaultCrypto.encryptToFile(it, File(folder.apply { mkdirs() }, "${System.currentTimeMillis()}_$name.vox"))
    }
}

fun copyFileToCategory(context: Context, uri: Uri, category: VaultCategory) =
    context.copyFileToFolder(uri, categoryDir(context, category))

fun exportSelectedFiles(context: Context, category: VaultCategory, paths: Set<String>): Int {
    val folders = listOf(DIRECTORY_PICTURES, DIRECTORY_MOVIES, DIRECTORY_DOCUMENTS, DIRECTORY_DOCUMENTS, DIRECTORY_MUSIC)
    // The public folder is picked by category.ordinal, so this list must follow the order of the
    // VaultCategory entries.
    val dir = getExternalStoragePublicDirectory(folders[category.ordinal]).apply { mkdirs() }
    // Counts only files copied without an exception; a file of the same clean name is overwritten,
    // and a decrypted temporary copy is deleted afterwards.
    return paths.map(::File).count { file ->
        runCatching {
            val plain = if (file.isEncryptedVaultFile()) VaultCrypto.decryptToTempFile(context, file) else file
            plain.copyTo(File(dir, cleanDisplayName(file.name)), overwrite = true)
            if (plain != file) plain.delete()
        }.isSuccess
    }
}

fun categoryResetSelection(selectMode: MutableState<Boolean>, selectedFiles: MutableState<Set<String>>) {
    selectMode.value = false
    selectedFiles.value = emptySet()
}

fun folderResetSelection(selectMode: MutableState<Boolean>, selectedFiles: MutableState<Set<String>>) =
    categoryResetSelection(selectMode, selectedFiles)

fun buildDocumentPreviewForViewer(file: File, title: String): DocumentPreviewResult {
    // The title's extension in capitals, e.g. "note.txt" gives "TXT", or "DOCUMENT" when there is
    // no dot.
    val typeLabel = title.substringAfterLast('.', "").uppercase().ifEmpty { "DOCUMENT" }
    val text = runCatching {
        // Files other than DOCX are read as UTF-8 only when no zero byte occurs, so binary content
        // gives empty text.
        if (typeLabel == "DOCX") ZipFile(file).use { zip ->
            val xml = zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText()
            // Each w:t run adds its text and each paragraph end adds a newline, since that match
            // leaves group 1 empty.
            Regex("<w:t(?:\\s[^>]*)?>([^<]*)</w:t>|</w:p>").findAll(xml)
                .joinToString("") { it.groupValues[1].ifEmpty { "\n" } }
        } else file.readBytes().takeIf { 0.toByte() !in it }?.toString(Charsets.UTF_8)
    }.getOrNull().orEmpty().trim()
    // Text is cut into 2000-character pages, e.g. 4500 characters give 2000, 2000 and 500; empty
    // text gives no pages.
    return DocumentPreviewResult(title, typeLabel, text.chunked(2000))
}

fun renderPdfPageForViewer(file: File, pageIndex: Int): PdfPreviewResult = runCatching {
    // The index is clamped, e.g. 5 on a two-page file renders page 2; a file with no pages makes
    // coerceIn throw, which ends in the (null, 0) result.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(pageIndex.coerceIn(0, renderer.pageCount - 1)).use { page ->
                val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
                // The bitmap starts transparent, so pages are drawn over white.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                PdfPreviewResult(bitmap, renderer.pageCount)
            }
        }
    }
}.getOrElse { PdfPreviewResult(null, 0) }
