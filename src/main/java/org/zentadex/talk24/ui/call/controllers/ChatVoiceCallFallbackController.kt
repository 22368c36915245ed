/*
 * Runs a voice call with one contact through server ad hoc commands. Each action runs a command on
 * the host derived from the owner's JID, parses the returned form into a VoiceCallUi, stores it in
 * activeCall and, except for status refreshes, signals the peer. Start must run first to obtain a
 * call id, because accept, finish and refreshStatus return at once while activeCall holds a blank
 * id. Failures are logged, and most also emit an error code on errors.
 */
package org.zentadex.talk24.ui.call.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.ui.call.parseVoiceCall
import org.zentadex.talk24.ui.call.voiceCallCommandHost
import org.zentadex.talk24.ui.call.voiceCallSignalForEvent

/**
 * Each launched coroutine overwrites activeCall with its own parsed result, so when actions
 * overlap, the one that finishes last wins.
 */
class ChatVoiceCallFallbackController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    val activeCall: MutableStateFlow<VoiceCallUi>,
    val errors: MutableSharedFlow<String>,
) {
    fun start() {
        scope.launch {
            try {
                val form = xmppManager.executeAdHocCommand(
                    callCommandHost(),
                    "talk24-voice-call/start",
                    mapOf("target_jid" to listOf(contactJid.substringBefore("/"))),
                )
                // The local user starts this call, so it is parsed as outgoing.
                val call = parseVoiceCall(form, false)
                activeCall.value = call
                // The invite is built from the server's parsed call, so it is sent only after the
                // start command succeeds.
                sendSignal("invite", call)
            } catch (e: Throwable) {
                Log.e("ChatVoiceCallFallback", "Failed to start voice call", e)
                errors.tryEmit("start_failed")
            }
        }
    }

    fun accept() {
        // The call is read before launching, so the command targets the call current when accept
        // was invoked.
        val call = activeCall.value
        if (call.callId.isBlank()) return
        scope.launch {
            try {
                val form = xmppManager.executeAdHocCommand(
                    callCommandHost(),
                    "talk24-voice-call/accept",
                    mapOf("call_id" to listOf(call.callId)),
                )
                // Accepting marks the call as incoming.
                val updated = parseVoiceCall(form, true)
                activeCall.value = updated
                sendSignal("accept", updated)
            } catch (e: Throwable) {
                Log.e("ChatVoiceCallFallback", "Failed to accept voice call", e)
                errors.tryEmit("accept_failed")
            }
        }
    }

    /**
     * The caller chooses the pair: node is the command that is run, and event names the signal
     * sent after it.
     */
    fun finish(event: String, node: String) {
        val call = activeCall.value
        if (call.callId.isBlank()) return
        scope.launch {
            try {
                val form = xmppManager.executeAdHocCommand(
                    callCommandHost(),
                    node,
                    mapOf("call_id" to listOf(call.callId)),
                )
                // Keeps the incoming flag of the call being finished.
                val updated = parseVoiceCall(form, call.incoming)
                activeCall.value = updated
                sendSignal(event, updated)
            } catch (e: Throwable) {
                Log.e("ChatVoiceCallFallback", "Failed to finish voice call", e)
                errors.tryEmit("finish_failed")
            }
        }
    }

    fun refreshStatus() {
        val call = activeCall.value
        if (call.callId.isBlank()) return
        scope.launch {
            try {
                val form = xmppManager.executeAdHocCommand(
                    callCommandHost(),
                    "talk24-voice-call/status",
                    mapOf("call_id" to listOf(call.callId)),
                )
                // A refresh sends no signal, and its failure is only logged as a warning, not
                // emitted on errors.
                activeCall.value = parseVoiceCall(form, call.incoming)
            } catch (e: Throwable) {
                Log.w("ChatVoiceCallFallback", "Failed to refresh voice call", e)
            }
        }
    }

    fun clear() {
        activeCall.value = VoiceCallUi()
    }

    private fun callCommandHost(): String =
        voiceCallCommandHost(xmppManager.getOwnerJid())

    private suspend fun sendSignal(event: String, call: VoiceCallUi) {
        // A null from voiceCallSignalForEvent skips sending; otherwise the signal goes to its own
        // to address.
        val signal = voiceCallSignalForEvent(event, call, xmppManager.getOwnerJid()) ?: return
        xmppManager.sendVoiceCallSignal(signal.to, signal)
    }
}
