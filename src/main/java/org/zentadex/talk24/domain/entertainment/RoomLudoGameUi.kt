/*
 * Immutable snapshot of a room Ludo game: turn seat, dice rolls, winner seat and per-seat state.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomLudoGameUi(
    val gameId: String = "",
    val title: String = "",
    val status: String = "active",
    val currentSeat: Int = 1,
    val lastRoll: Int = 0,
    val actionRoll: Int = 0,
    val actionType: String = "",
    val winner: Int = 0,
    val sixStreak: Int = 0,
    val seats: List<RoomLudoSeatUi> = emptyList(),
    val startedAt: Long = 0L,
    val finishedAt: Long = 0L
) {
    /**
     * Needs a non-blank gameId and status exactly "active", so the defaults give false.
     */
    val active: Boolean get() = gameId.isNotBlank() && status == "active"
}
