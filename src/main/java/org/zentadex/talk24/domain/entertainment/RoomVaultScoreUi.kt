/*
 * Immutable value holding one player's wins, plays, points and last-play time.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomVaultScoreUi(
    val player: String,
    val nickname: String,
    val wins: Int,
    val plays: Int,
    val points: Int,
    val lastPlayedAt: Long
)
