/*
 * Runs one audio stage session on top of the LiveKit client. It starts the foreground
 * AudioStageService before connecting, and stops it on disconnect or when an attempt ends neither
 * connected nor connecting. The client's state flow is exposed unchanged. The coordinator's
 * private-call flag is mirrored into the client for as long as the scope lives.
 */
package org.zentadex.talk24.ui.audio

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.service.AudioStageService

class AudioStageSessionManager(context: Context, private val audioSessionCoordinator: Talk24AudioSessionCoordinator) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the private-call collector or other
     * launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val client = LiveKitAudioStageClient(appContext)

    val state: StateFlow<AudioStageRtcState> = client.state

    init {
        scope.launch {
            audioSessionCoordinator.privateCallActive.collect { active ->
                client.setSuspendedByPrivateCall(active)
            }
        }
    }

    fun connect(url: String, token: String, publishAudio: Boolean) {
        // Blank input returns early, so no service starts and no connect is attempted.
        if (url.isBlank() || token.isBlank()) return
        AudioStageService.startService(appContext, publishAudio)
        scope.launch {
            client.connect(url, token, publishAudio)
            // Re-reads the flag after connect returns, so a call that is already active also
            // suspends the new session.
            if (audioSessionCoordinator.privateCallActive.value) client.setSuspendedByPrivateCall(true)
            // The connection attempt did not succeed, so the foreground service is no longer needed.
            if (!state.value.connected && !state.value.connecting) {
                AudioStageService.stopService(appContext)
            }
        }
    }

    fun setMuted(muted: Boolean) {
        scope.launch { client.setMuted(muted) }
    }

    fun setSpeakerphoneEnabled(enabled: Boolean) {
        client.setSpeakerphoneEnabled(enabled)
    }

    /**
     * The service is stopped even if no connection was made.
     */
    fun disconnect() {
        client.disconnect()
        AudioStageService.stopService(appContext)
    }
}
