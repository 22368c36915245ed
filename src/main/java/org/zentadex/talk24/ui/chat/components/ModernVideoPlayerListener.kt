/*
 * Passes a video player's buffering and error status into Compose state owned by the caller.
 * Unlike the audio listener, it tracks no duration or position and has no toggle callback.
 */
package org.zentadex.talk24.ui.chat.components

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class ModernVideoPlayerListener(
    private val isBuffering: MutableState<Boolean>,
    private val url: String,
    private val hasError: MutableState<Boolean>
) : Player.Listener {
    /**
     * Any state other than buffering clears the flag, including ended and idle.
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }

    /**
     * The error flag is only ever set here, never reset.
     */
    override fun onPlayerError(error: PlaybackException) {
        Log.e("VideoPlayer", "ExoPlayer failed for $url", error)
        hasError.value = true
        isBuffering.value = false
    }
}
