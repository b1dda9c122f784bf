package com.bralelin.voxcalc

import android.media.MediaPlayer
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

@Composable
fun MediaViewerScreen(category: VaultCategory, currentFile: File?) {
    val context = LocalContext.current
    val tempFileState = remember(currentFile) { mutableStateOf(tempFileForViewer(currentFile, context)) }
    val pdfPageIndexState = remember(currentFile) { mutableStateOf(0) }
    val audioPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    val isAudioPrepared = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    DisposableEffect(tempFileState.value) {
        val temp = tempFileState.value
        if (category == VaultCategory.AUDIO && temp != null) runCatching {
            audioPlayerRef.value = MediaPlayer().apply {
                setDataSource(temp.path)
                setOnCompletionListener { isPlaying.value = false }
                prepare()
            }
            isAudioPrepared.value = true
        }
        AudioDisposeEffect(category, audioPlayerRef, isAudioPrepared, isPlaying)
    }
    val document = documentPreviewForViewer(category, currentFile, tempFileState)
    val title = document?.title ?: cleanDisplayName(currentFile?.name.orEmpty())
    ScreenFrame(title) {
        when (category) {
            VaultCategory.PHOTOS -> photoBitmapForViewer(category, tempFileState)?.let { Image(it.asImageBitmap(), title) }
            VaultCategory.VIDEOS -> AndroidView({
                VideoView(it).apply {
                    setMediaController(MediaController(it))
                    setVideoPath(tempFileState.value?.path)
                    start()
                }
            }, Modifier.fillMaxSize())
            VaultCategory.AUDIO -> Button(
                {
                    audioPlayerRef.value?.run { if (isPlaying.value) pause() else start() }
                    isPlaying.value = !isPlaying.value
                },
                enabled = isAudioPrepared.value
            ) { Text(if (isPlaying.value) "Pause" else "Play") }
            VaultCategory.PDF -> {
                val pdf = pdfPreviewForViewer(category, tempFileState, pdfPageIndexState)
                if (pdf == null || pdf.pageCount == 0) return@ScreenFrame Text("This PDF cannot be opened.")
                Row {
                    TextButton({ pdfPageIndexState.value-- }, enabled = pdfPageIndexState.value > 0) { Text("Previous") }
                    Text("Page ${pdfPageIndexState.value + 1} of ${pdf.pageCount}")
                    TextButton({ pdfPageIndexState.value++ }, enabled = pdfPageIndexState.value < pdf.pageCount - 1) { Text("Next") }
                }
                pdf.bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxSize()) }
            }
            VaultCategory.DOCUMENTS -> if (document != null) {
                Text(document.typeLabel)
                if (document.pages.isEmpty()) Text(document.message)
                else LazyColumn { items(document.pages) { Text(it) } }
            }
        }
    }
}
