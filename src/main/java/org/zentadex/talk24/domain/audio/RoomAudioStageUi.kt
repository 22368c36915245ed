/*
 * Immutable display state for a room audio stage, with live timing, seat count and seats; the
 * defaults describe a disabled stage that is not live.
 */
package org.zentadex.talk24.domain.audio

data class RoomAudioStageUi(
    val enabled: Boolean = false,
    val owner: String = "",
    val title: String = "",
    val phrase: String = "",
    val guestSeats: Int = 3,
    val live: Boolean = false,
    val liveStartedAt: Long = 0L,
    val expiresAt: Long = 0L,
    val canManage: Boolean = false,
    val liveKitConfigured: Boolean = false,
    val seats: List<RoomAudioStageSeatUi> = emptyList()
)
