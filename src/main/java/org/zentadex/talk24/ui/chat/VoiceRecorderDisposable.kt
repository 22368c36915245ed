/*
 * Disposal result for a DisposableEffect that cancels the voice recorder when the effect leaves
 * composition or its keys change.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.zentadex.talk24.util.VoiceRecorder

class VoiceRecorderDisposable(
  private val disposableEffectScope: DisposableEffectScope,
  private val voiceRecorder: VoiceRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        // Best-effort cleanup; any failure is ignored.
        runCatching { voiceRecorder.cancel() }
    }
}
