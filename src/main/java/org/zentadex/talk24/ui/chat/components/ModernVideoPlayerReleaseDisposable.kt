/*
 * Detaches the listener and releases the video player when its Compose effect is disposed.
 */
package org.zentadex.talk24.ui.chat.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ModernVideoPlayerReleaseDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: ModernVideoPlayerListener
) : DisposableEffectResult {
    /**
     * The listener is removed before release, and there is no shared player state to clear.
     */
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
