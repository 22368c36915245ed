/*
 * Immutable per-player Ludo tally of wins, plays, points and last play.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomLudoScoreUi(
    val player: String,
    val nickname: String,
    val wins: Int,
    val plays: Int,
    val points: Int,
    val lastPlayedAt: Long
)
