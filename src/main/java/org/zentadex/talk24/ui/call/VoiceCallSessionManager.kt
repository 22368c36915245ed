/*
 * Runs one private voice call over a LiveKit audio client and ties each connection to the call
 * service and the audio coordinator's private-call flag. connect starts the service and raises the
 * flag before connecting asynchronously, then rolls both back if the client ends up neither
 * connected nor connecting. disconnect clears all three together. The active session key lets a
 * repeated connect for the same live session skip reconnecting.
 */
package org.zentadex.talk24.ui.call

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import org.zentadex.talk24.service.VoiceCallService
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.audio.Talk24AudioSessionCoordinator
import org.zentadex.talk24.ui.audio.Talk24LiveKitAudioClient

class VoiceCallSessionManager(
    context: Context,
    private val audioSessionCoordinator: Talk24AudioSessionCoordinator,
) {
    private val appContext = context.applicationContext
    /**
     * Main.immediate keeps client calls and activeSessionKey writes on the main thread, and
     * SupervisorJob stops one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = Talk24LiveKitAudioClient(appContext)
    /**
     * Empty means no session, and a blank sessionKey never matches in connect, so such calls
     * always reconnect.
     */
    private var activeSessionKey: String = ""
    val state: StateFlow<AudioStageRtcState> = client.state

    fun connect(url: String, token: String, contactName: String, sessionKey: String) {
        if (url.isBlank() || token.isBlank()) {
            return
        }
        // Same session already connected or connecting: only keep the service and call flag up.
        if (sessionKey.isNotBlank() && sessionKey == activeSessionKey && (state.value.connected || state.value.connecting)) {
            VoiceCallService.startService(appContext, contactName)
            audioSessionCoordinator.setPrivateCallActive(true)
            return
        }
        activeSessionKey = sessionKey
        audioSessionCoordinator.setPrivateCallActive(true)
        VoiceCallService.startService(appContext, contactName)
        scope.launch {
            client.connect(url, token, true)
            // Connection did not come up: release the session.
            if (!state.value.connected && !state.value.connecting) {
                activeSessionKey = ""
                audioSessionCoordinator.setPrivateCallActive(false)
                VoiceCallService.stopService(appContext)
            }
        }
    }

    fun setMuted(muted: Boolean) {
        // Mute changes run in the scope, while speakerphone changes call the client directly.
        scope.launch {
            client.setMuted(muted)
        }
    }

    fun setSpeakerphoneEnabled(enabled: Boolean) {
        client.setSpeakerphoneEnabled(enabled)
    }

    fun disconnect() {
        activeSessionKey = ""
        client.disconnect()
        audioSessionCoordinator.setPrivateCallActive(false)
        VoiceCallService.stopService(appContext)
    }
}
