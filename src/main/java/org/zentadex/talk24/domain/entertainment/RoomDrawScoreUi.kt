package org.zentadex.talk24.domain.entertainment

/**
 * UI-nahe Scoreline fuer eine Spielerzeile im RoomDraw-Scoreboard.
 */
data class RoomDrawScoreUi(
    val player: String,
    val nickname: String,
    val wins: Int,
    val plays: Int,
    val points: Int,
    val lastPlayedAt: Long
)
