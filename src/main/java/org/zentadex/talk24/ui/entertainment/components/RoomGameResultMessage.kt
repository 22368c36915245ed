/*
 * Plain value holding the fields of one room game result link, as filled in by
 * parseRoomGameResultMessage.
 */
package org.zentadex.talk24.ui.entertainment.components

data class RoomGameResultMessage(
    val activityId: String,
    val gameId: String,
    val winner: String,
    val winnerName: String,
    val loserName: String,
    val roundTitle: String,
    val reels: List<String>,
    val playerX: String,
    val playerO: String,
    val board: String,
)
