/*
 * Immutable record of one player's spin wins, plays, points and last-play value.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomSpinScoreUi(
    val player: String,
    val nickname: String,
    val wins: Int,
    val plays: Int,
    val points: Int,
    val lastPlayedAt: Long
)
