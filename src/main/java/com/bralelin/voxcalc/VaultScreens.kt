/*
 * Compose screens for the vault: a list of categories with file counts, a trash view, a file
 * browser for a category or one of its folders, and a viewer for one file at a time. The browser
 * reads directory listings into state through the storage helpers and keeps its selection as a set
 * of paths. It hands picks, moves and exports to coroutine helpers that receive its MutableState
 * objects. Its move, export, progress and result dialogs are driven only by those flags. The
 * viewer shows the temporary copy from tempFileForViewer, rendered by category.
 */
package com.bralelin.voxcalc

import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bralelin.voxcalc.VaultCategory.*
import kotlinx.coroutines.launch
import java.io.File

/**
 * Each entry counts the non-hidden regular files directly inside dir(it), so files in subfolders
 * are not counted, and the listing is read again on every recomposition, e.g. "Documents (1)" when
 * dir is trashDir and one document sits in the trash.
 */
@Composable
fun CategoryList(title: String, dir: (VaultCategory) -> File, onOpen: (VaultCategory) -> Unit, actions: @Composable RowScope.() -> Unit = {}) =
    ScreenFrame(title, actions) {
        VaultCategory.entries.forEach { TextButton({ onOpen(it) }) { Text("${it.title} (${dir(it).loadFolderFiles().size})") } }
    }

@Composable
fun TrashCategoryScreen(category: VaultCategory) {
    // Both directories are recreated if missing on each recomposition, because categoryDir calls
    // mkdirs.
    val trash = trashDir(LocalContext.current, category)
    val home = categoryDir(LocalContext.current, category)
    // The list is read once and then replaced only after Restore or Delete forever, so changes
    // made elsewhere while this screen is shown do not appear.
    var files by remember { mutableStateOf(trash.loadFolderFiles()) }
    ScreenFrame("Trash: ${category.title}") {
        LazyColumn {
            items(files) { file ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(cleanDisplayName(file.name), Modifier.weight(1f))
                    // Restore always targets the category's top level under the same name, even
                    // for a file trashed from a folder; the list is reread afterwards, so the row
                    // stays only if the rename did not happen.
                    TextButton({ file.renameTo(File(home, file.name)); files = trash.loadFolderFiles() }) { Text("Restore") }
                    TextButton({ file.delete(); files = trash.loadFolderFiles() }) { Text("Delete forever") }
                }
            }
        }
    }
}

/** CATEGORY when folder is null, else FOLDER. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FileBrowser(category: VaultCategory, folder: File?, onOpenFolder: (File) -> Unit, onOpenFile: (File) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // VoxCalcApp calls this from different branches for CATEGORY and FOLDER, so each visit starts
    // with fresh state read from disk. At category level the root's files and subfolders are
    // listed; inside a folder only its files, so folders cannot nest here.
    val files = remember { mutableStateOf(folder?.loadFolderFiles() ?: loadCategoryFiles(context, category)) }
    val folders = remember { mutableStateOf(if (folder == null) loadCategoryFolders(context, category) else emptyList()) }
    val pendingUris = remember { mutableStateOf(emptyList<Uri>()) }
    // Selection is kept as paths, so membership compares strings and survives reloads that create
    // new File objects.
    val selectedFiles = remember { mutableStateOf(emptySet<String>()) }
    // Destructured by position: move dialog, originals notice, processing, select mode, export
    // confirmation; reordering the names would swap their meanings.
    val (showMoveDialog, showManualDeleteHelper, isProcessing, selectMode, confirmExport) = remember { List(5) { mutableStateOf(false) } }
    // Also by position: progress title, progress message and export result, where an empty result
    // hides its dialog.
    val (processingTitle, processingMessage, exportMessage) = remember { List(3) { mutableStateOf("") } }
    var sortMode by remember { mutableStateOf(SortMode.NEWEST) }
    var showSortMenu by remember { mutableStateOf(false) }
    var folderName by remember { mutableStateOf<String?>(null) }
    // Clearing the flag set before launch lets the ON_STOP observer in VoxCalcApp lock the app
    // again; a cancelled pick yields an empty list and opens no dialog.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        VoxRuntimeFlags.externalPickerActive = false
        pendingUris.value = uris
        showMoveDialog.value = uris.isNotEmpty()
    }
    val reset = { categoryResetSelection(selectMode, selectedFiles) }
    // Name sorts compare display names, so the import prefix does not decide order: "9_b.txt.vox"
    // sorts after "10_a.txt.vox" because "b.txt" follows "a.txt".
    val order = when (sortMode) {
        SortMode.NEWEST -> compareByDescending<File> { it.lastModified() }
        SortMode.OLDEST -> compareBy { it.lastModified() }
        SortMode.AZ -> compareBy { cleanDisplayName(it.name) }
        SortMode.ZA -> compareByDescending { cleanDisplayName(it.name) }
    }
    // Folders always come before files, each group sorted with the same comparator.
    val items = folders.value.sortedWith(order) + files.value.sortedWith(order)
    // Removes a path already in the set and adds any other, e.g. {a} with a toggled becomes empty
    // while select mode stays on.
    val toggle = { file: File -> selectedFiles.value = selectedFiles.value.let { if (file.path in it) it - file.path else it + file.path } }
    // A long press enters select mode with only that file selected, dropping any earlier
    // selection.
    val select = { file: File -> selectMode.value = true; selectedFiles.value = setOf(file.path) }
    ScreenFrame(folder?.name ?: category.title, actions = {
        if (selectMode.value) {
            TextButton({ confirmExport.value = true }) { Text("Export") }
            TextButton({
                // Selected files go to the category's top-level trash under their own names, also
                // from inside a folder; the list then keeps only files that still exist, so a
                // failed rename leaves that file visible.
                selectedFiles.value.map(::File).forEach { it.renameTo(File(trashDir(context, category), it.name)) }
                files.value = files.value.filter { it.exists() }
                reset()
            }) { Text("Delete") }
            TextButton(reset) { Text("Cancel") }
            // Leaves only this actions lambda, hiding Add, New folder and Sort while selecting.
            return@ScreenFrame
        }
        TextButton({ VoxRuntimeFlags.externalPickerActive = true; picker.launch(category.mime) }) { Text("Add") }
        if (folder == null) TextButton({ folderName = "" }) { Text("New folder") }
        Box {
            TextButton({ showSortMenu = true }) { Text("Sort: ${sortMode.label}") }
            DropdownMenu(showSortMenu, { showSortMenu = false }) {
                SortMode.entries.forEach { DropdownMenuItem({ Text(it.label) }, { sortMode = it; showSortMenu = false }) }
            }
        }
    }) {
        // Visual categories get three square tiles per row, the others one full-width row per
        // file.
        LazyVerticalGrid(GridCells.Fixed(if (category.visualGrid) 3 else 1)) {
            // The span lambda gives each directory the whole line, so folder buttons never share a
            // row with tiles.
            @Suppress("UNCHECKED_CAST")
            items(
                items.size,
                key = ItemKeyAt(DefaultItemKey, items) as (Int) -> Any,
                span = ItemSpanAt({ scope, item -> GridItemSpan(if ((item as File).isDirectory) scope.maxLineSpan else 1) }, items)
            ) { index ->
                val file = items[index]
                val name = cleanDisplayName(file.name)
                // Folders are plain buttons with no long press, so they cannot be selected,
                // exported or trashed here.
                if (file.isDirectory) return@items TextButton({ onOpenFolder(file) }) { Text("📁 $name") }
                val tile = Modifier.padding(2.dp)
                    .border(3.dp, if (file.path in selectedFiles.value) MaterialTheme.colorScheme.primary else Color.Transparent)
                    .combinedClickable(onClick = FileTapAction(selectMode.value, toggle, file, onOpenFile), onLongClick = LongPressAction(select, file))
                if (!category.visualGrid) return@items Text(name, tile.padding(16.dp))
                // Remembered per file so the preview is decrypted and decoded once while the tile
                // stays composed; only PHOTOS get one, and any failure, including a file
                // BitmapFactory cannot decode, leaves null and the tile shows the name.
                val thumbnail = remember(file) {
                    if (category != PHOTOS) null
                    else runCatching { BitmapFactory.decodeFile(VaultCrypto.decryptToTempFileForPreview(file).path).asImageBitmap() }.getOrNull()
                }
                Box(tile.aspectRatio(1f), contentAlignment = Alignment.Center) {
                    if (thumbnail == null) Text(name)
                    else Image(thumbnail, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
    }
    // Hidden while processing runs; the category-level helper also receives the folder list state,
    // the folder-level one the folder itself.
    if (showMoveDialog.value && !isProcessing.value) {
        VoxDialog("Move to Private Space", "Encrypt ${pendingUris.value.size} file(s)?", "Move", { showMoveDialog.value = false }) {
            scope.launch {
                if (folder == null) securePendingFiles(context, category, processingTitle, pendingUris, processingMessage, isProcessing,
                    files, folders, showMoveDialog, showManualDeleteHelper)
                else folderMoveAction(folder, processingTitle, pendingUris, processingMessage, isProcessing, context,
                    files, showMoveDialog, showManualDeleteHelper)
            }
        }
    }
    if (showManualDeleteHelper.value) {
        // With no dismiss handler only OK closes it, and tapping outside is ignored.
        VoxDialog("Delete the originals", "The originals stay on the device: delete them by hand.") { showManualDeleteHelper.value = false }
    }
    if (confirmExport.value && !isProcessing.value) {
        VoxDialog("Export", "Decrypt ${selectedFiles.value.size} file(s) to the device?", "Decrypt", { confirmExport.value = false }) {
            scope.launch {
                if (folder == null) categoryExportAction(processingTitle, selectedFiles, processingMessage, isProcessing, context, category,
                    confirmExport, exportMessage, selectMode)
                else folderExportAction(processingTitle, selectedFiles, processingMessage, isProcessing, context, category,
                    confirmExport, exportMessage, selectMode)
            }
        }
    }
    if (exportMessage.value.isNotEmpty()) VoxDialog("Export", exportMessage.value) { exportMessage.value = "" }
    // No buttons and no dismiss handler, so it covers the screen until isProcessing turns false.
    if (isProcessing.value) VoxDialog(processingTitle.value, processingMessage.value, null)
    // A non-null value both opens the dialog and holds the field's text; null closes it.
    folderName?.let { name ->
        AlertDialog({ folderName = null }, title = { Text("New folder") }, text = { TextField(name, { folderName = it }, singleLine = true) },
            confirmButton = {
                TextButton({
                    // A blank name creates nothing but still reloads and closes; names are
                    // trimmed, and an existing folder is left as it is because mkdirs just returns
                    // false.
                    if (name.isNotBlank()) File(categoryDir(context, category), name.trim()).mkdirs()
                    folders.value = loadCategoryFolders(context, category)
                    folderName = null
                }) { Text("Create") }
            })
    }
}

@Composable
fun MediaViewerScreen(category: VaultCategory, currentFile: File?) {
    val context = LocalContext.current
    // Keyed on currentFile, so opening another file gets a new copy and page 1, while the player
    // state below is not keyed.
    val tempFileState = remember(currentFile) { mutableStateOf(tempFileForViewer(currentFile, context)) }
    val pdfPageIndexState = remember(currentFile) { mutableStateOf(0) }
    val audioPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val isAudioPrepared = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    // Keyed on the copy, so a new copy disposes the old effect before a new player is made;
    // prepare runs synchronously, and if anything throws, isAudioPrepared stays false and Play
    // stays disabled. The value of AudioDisposeEffect is the effect's disposal.
    DisposableEffect(tempFileState.value) {
        val temp = tempFileState.value
        if (category == AUDIO && temp != null) runCatching {
            audioPlayerRef.value = MediaPlayer().apply { setDataSource(temp.path); prepare() }
            isAudioPrepared.value = true
        }
        AudioDisposeEffect(category, audioPlayerRef, isAudioPrepared, isPlaying)
    }
    val document = documentPreviewForViewer(category, currentFile, tempFileState)
    // The document preview's title wins, otherwise the display name without prefix or suffix.
    val title = document?.title ?: cleanDisplayName(currentFile?.name.orEmpty())
    ScreenFrame(title) {
        when (category) {
            PHOTOS -> photoBitmapForViewer(category, tempFileState)?.let { Image(it.asImageBitmap(), title) }
            // The factory runs once, so the path is read from the copy when the view is created
            // and playback starts at once.
            VIDEOS -> AndroidView({
                VideoView(it).apply { setMediaController(MediaController(it)); setVideoPath(tempFileState.value?.path); start() }
            })
            AUDIO -> Button({
                // The button is enabled only after a successful prepare, so the player is present
                // whenever the flag flips.
                audioPlayerRef.value?.run { if (isPlaying.value) pause() else start() }
                isPlaying.value = !isPlaying.value
            }, enabled = isAudioPrepared.value) { Text(if (isPlaying.value) "Pause" else "Play") }
            PDF -> {
                val pdf = pdfPreviewForViewer(category, tempFileState, pdfPageIndexState)
                // A missing or empty PDF shows nothing, not even the page controls.
                if (pdf == null || pdf.pageCount == 0) return@ScreenFrame
                Row {
                    // These enabled bounds keep the index within 0 to pageCount minus 1, e.g. Next
                    // is disabled on page 2 of 2.
                    TextButton({ pdfPageIndexState.value-- }, enabled = pdfPageIndexState.value > 0) { Text("Previous") }
                    Text("Page ${pdfPageIndexState.value + 1} of ${pdf.pageCount}")
                    TextButton({ pdfPageIndexState.value++ }, enabled = pdfPageIndexState.value < pdf.pageCount - 1) { Text("Next") }
                }
                pdf.bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
            }
            DOCUMENTS -> if (document != null) {
                Text(document.typeLabel)
                // Empty text shows the preview's message; otherwise each 2000-character page is
                // one list item.
                if (document.pages.isEmpty()) Text(document.message)
                else LazyColumn { items(document.pages) { Text(it) } }
            }
        }
    }
}
