/*
 * Helpers that name a voice call's participants and build the signal sent to the peer.
 * Participants compare by bare JID and then by local part, and the peer is whichever side is not
 * the user.
 */
package org.zentadex.talk24.ui.call

import org.zentadex.talk24.domain.call.VoiceCallSignal

fun callParticipantBare(value: String): String = value.substringBefore("/").trim()

fun callParticipantLocal(value: String): String = callParticipantBare(value).substringBefore("@").trim()

fun isSameCallParticipant(first: String, second: String): Boolean {
    val firstBare = callParticipantBare(first)
    val secondBare = callParticipantBare(second)
    if (firstBare.isBlank() || secondBare.isBlank()) return false
    if (firstBare.equals(secondBare, ignoreCase = true)) return true
    val firstLocal = callParticipantLocal(first)
    val secondLocal = callParticipantLocal(second)
    // Because of the local-part fallback, "alice@a" and "Alice@b/x" count as the same participant.
    // Blank local parts never match.
    return firstLocal.isNotBlank() && firstLocal.equals(secondLocal, ignoreCase = true)
}

fun voiceCallPeerJid(call: VoiceCallUi, selfJid: String): String {
    val peer = when {
        isSameCallParticipant(call.caller, selfJid) -> call.callee
        isSameCallParticipant(call.callee, selfJid) -> call.caller
        // When neither side matches selfJid, the incoming flag chooses the peer.
        call.incoming -> call.caller
        else -> call.callee
    }
    return callParticipantBare(peer)
}

// Falls back to the default host when the JID has no usable domain part.
fun voiceCallCommandHost(ownerJid: String): String {
    val host = ownerJid.substringAfter("@", "chat-host.example").substringBefore("/").takeIf(String::isNotBlank)
    return host ?: "chat-host.example"
}

fun voiceCallSignalForEvent(
    event: String,
    call: VoiceCallUi,
    selfJid: String,
): VoiceCallSignal? {
    // Null means no signal is sent, either because the call id is blank or because no peer
    // resolves.
    if (call.callId.isBlank()) return null
    val senderJid = selfJid.substringBefore("/")
    val peer = voiceCallPeerJid(call, senderJid)
    if (peer.isBlank()) return null
    return VoiceCallSignal(
        event = event,
        callId = call.callId,
        from = senderJid,
        to = peer,
        status = call.status,
        createdAt = call.createdAt,
    )
}
