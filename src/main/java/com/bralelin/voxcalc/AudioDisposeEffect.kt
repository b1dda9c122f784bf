/*
 * Releases the shared audio player and resets its prepared and playing flags when the Compose
 * effect is disposed, but only for the audio category.
 */
package com.bralelin.voxcalc

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AudioDisposeEffect(
    private val category: VaultCategory,
    private val audioPlayerRef: MutableState<MediaPlayer?>,
    private val isAudioPrepared: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>
) : DisposableEffectResult {

    override fun dispose() {
        if (category == VaultCategory.AUDIO) {
            // The player is released before its reference is cleared, so its resources are freed
            // rather than merely unreferenced.
            audioPlayerRef.value?.release()
            audioPlayerRef.value = null
            isAudioPrepared.value = false
            isPlaying.value = false
        }
    }
}
