/*
 * Immutable per-player tally of wins, losses, draws, points and last play time.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomGameScoreUi(
    val player: String,
    val nickname: String,
    val wins: Int,
    val losses: Int,
    val draws: Int,
    val points: Int,
    val lastPlayedAt: Long
)
