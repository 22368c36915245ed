/*
 * Cleans up an audio player when its Compose effect leaves. It cancels the job, detaches the
 * listener, releases the player and clears the shared player reference.
 */
package org.zentadex.talk24.ui.chat.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.Job

internal class AudioPlayerReleaseDisposable(
    private val job: Job,
    private val scope: DisposableEffectScope,
    private val exoPlayer: ExoPlayer,
    private val listener: AudioPlayerListener,
    private val playerState: MutableState<ExoPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // Cancelling first means the job is stopped before the player is released.
        job.cancel()
        // Failures from removing the listener or releasing the player are swallowed, so the shared
        // state below is still cleared.
        runCatching {
            exoPlayer.removeListener(listener)
            exoPlayer.release()
        }
        // Only clear the shared player if it still points at the one released here.
        if (playerState.value === exoPlayer) {
            playerState.value = null
        }
    }
}
