package org.zentadex.talk24.ui.call

/**
 * One voice call as the talk24-voice-call commands and the call signals describe it. Every field
 * has a default, so VoiceCallUi() is "no call". Timestamps are epoch seconds; 0 means unknown.
 */
data class VoiceCallUi(
    val callId: String = "",
    val status: String = "",
    val caller: String = "",
    val callee: String = "",
    val owner: String = "",
    val room: String = "",
    val liveKitUrl: String = "",
    val token: String = "",
    val createdAt: Long = 0L,
    val acceptedAt: Long = 0L,
    val endedAt: Long = 0L,
    val endedBy: String = "",
    val incoming: Boolean = false,
) {
    // Ringing or in progress: "pending" before the callee answers, "accepted" after.
    val active: Boolean get() = callId.isNotBlank() && (status == "pending" || status == "accepted")

    // Accepted calls join the LiveKit room.
    val connected: Boolean get() = callId.isNotBlank() && status == "accepted"

    // Finished calls, kept briefly so the overlay can show how they ended.
    val terminal: Boolean get() = callId.isNotBlank() && status in setOf("declined", "ended", "missed")
}
