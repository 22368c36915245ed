/*
 * Copies an ExoPlayer's position and duration into Compose long state in a loop until the
 * coroutine is cancelled.
 */
package org.zentadex.talk24.ui.chat.components

import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Polls the player every 250 ms, keeping the last known duration when the player reports none.
private suspend fun CoroutineScope.trackAudioPlayerPosition(
    exoPlayer: ExoPlayer,
    positionMs: MutableLongState,
    durationMs: MutableLongState
) {
    // After cancellation, isActive ends the loop, and delay also throws when cancelled.
    while (isActive) {
        // A negative position is clamped to 0.
        positionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
        val exoDuration = exoPlayer.duration
        // Example: if the player reports a non-positive duration and 180000 is stored, 180000
        // stays; if both are 0, nothing is written.
        val currentDuration = if (exoDuration > 0L) exoDuration else durationMs.longValue
        if (currentDuration > 0L) {
            durationMs.longValue = currentDuration
        }
        delay(250L)
    }
}
