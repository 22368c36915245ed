/*
 * Holds one voice-call signal and emits it into the manager's voice-call signal flow whenever
 * emitSignal runs, suspending if the flow makes it wait.
 */
package org.zentadex.talk24.data

import org.zentadex.talk24.domain.call.VoiceCallSignal

internal class VoiceCallSignalEmitter(
    private val manager: XmppManager,
    private val signal: VoiceCallSignal
) {
    suspend fun emitSignal() {
        manager._voiceCallSignals.emit(signal)
    }
}
