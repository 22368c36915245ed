/*
 * Immutable score row for one player with wins, plays, losses, points.
 */
package org.zentadex.talk24.domain.entertainment

data class EntertainmentScoreUi(
    val player: String,
    val nickname: String,
    val wins: Int,
    val plays: Int,
    val losses: Int,
    val points: Int,
    val lastPlayedAt: Long
)
