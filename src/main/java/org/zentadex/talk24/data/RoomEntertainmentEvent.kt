/*
 * Carries one room entertainment event and whether it is a result.
 */
package org.zentadex.talk24.data

data class RoomEntertainmentEvent(
    val roomJid: String,
    val activityId: String,
    val event: String,
    val gameId: String,
    val isResult: Boolean
)
