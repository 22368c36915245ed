/*
 * Turns a realtime event for activityId into the list of game activities to refresh.
 */
package org.zentadex.talk24.ui.entertainment.core

object RoomEntertainmentRealtimePlan {
    fun actionsFor(
        activityId: String,
        isResult: Boolean,
        statuses: List<EntertainmentBackendActivityStatus>,
    ): List<RoomEntertainmentRefreshAction> =
        when {
            // This must come before the next branch, because tictactoe is also in gameActivityIds;
            // here scores always refresh.
            activityId == "tictactoe" ->
                listOf(RoomEntertainmentRefreshAction(activityId = activityId, refreshScores = true))
            // Non-game ids refresh each live game in statuses without scores, or nothing.
            RoomEntertainmentRules.gameActivityIds.contains(activityId) ->
                listOf(RoomEntertainmentRefreshAction(activityId = activityId, refreshScores = isResult))
            else ->
                statuses
                    .filter { it.live && RoomEntertainmentRules.gameActivityIds.contains(it.id) }
                    .map { RoomEntertainmentRefreshAction(activityId = it.id, refreshScores = false) }
        }
}
