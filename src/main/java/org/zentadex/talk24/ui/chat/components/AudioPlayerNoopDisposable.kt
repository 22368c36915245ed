/*
 * A disposable effect result whose dispose does nothing, for effects with no cleanup.
 */
package org.zentadex.talk24.ui.chat.components

import androidx.compose.runtime.DisposableEffectResult

internal class AudioPlayerNoopDisposable : DisposableEffectResult {
    override fun dispose() {}
}
