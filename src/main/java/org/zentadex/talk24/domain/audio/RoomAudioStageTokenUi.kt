/*
 * Connection details for a LiveKit room; by default it describes a listener that cannot publish
 * and has seat index -1.
 */
package org.zentadex.talk24.domain.audio

data class RoomAudioStageTokenUi(
    val liveKitUrl: String = "",
    val room: String = "",
    val token: String = "",
    val canPublish: Boolean = false,
    val role: String = "listener",
    val seatIndex: Int = -1
) {
    /**
     * True only when both the URL and the token contain non-whitespace text.
     */
    val available: Boolean
        get() = liveKitUrl.isNotBlank() && token.isNotBlank()
}
