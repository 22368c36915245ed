/*
 * Passes ExoPlayer callbacks for an audio player into Compose state owned by the caller: a
 * buffering flag, the duration, the position and an error flag. The onToggle callback runs when
 * playback ends or fails.
 */
package org.zentadex.talk24.ui.chat.components

import android.util.Log
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class AudioPlayerListener(
    private val exoPlayer: ExoPlayer,
    private val onToggle: () -> Unit,
    private val isBuffering: MutableState<Boolean>,
    private val durationMs: MutableLongState,
    private val positionMs: MutableLongState,
    private val url: String,
    private val hasError: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        // The duration is written only when it is positive, so an unknown or non-positive duration
        // leaves the stored value as it was.
        val exoDuration = exoPlayer.duration
        val currentDuration = if (exoDuration > 0L) exoDuration else 0L
        if (currentDuration > 0L) {
            durationMs.longValue = currentDuration
        }
        // When playback ends, the position goes back to 0 before onToggle runs.
        if (playbackState == Player.STATE_ENDED) {
            positionMs.longValue = 0L
            onToggle()
        }
    }

    /**
     * On a failure the error flag is set and buffering is cleared before onToggle runs, just as on
     * the ended path.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e("AudioPlayer", "ExoPlayer failed for $url", error)
        hasError.value = true
        isBuffering.value = false
        onToggle()
    }
}
