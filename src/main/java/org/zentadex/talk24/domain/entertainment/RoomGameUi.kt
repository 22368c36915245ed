/*
 * Immutable snapshot of a two-player room game on a nine-character board.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomGameUi(
    val gameId: String = "",
    val board: String = ".........",
    val next: String = "x",
    val status: String = "active",
    val winner: String = "",
    val playerX: String = "",
    val playerO: String = "",
    val nickX: String = "",
    val nickO: String = "",
    val startedAt: Long = 0L,
    val finishedAt: Long = 0L
) {
    /**
     * False for the default instance, since its gameId is blank.
     */
    val active: Boolean get() = gameId.isNotBlank() && status == "active"
}
