/*
 * Lists the activity ids treated as games and checks whether a different game is already live.
 */
package org.zentadex.talk24.ui.entertainment.core

object RoomEntertainmentRules {
    val gameActivityIds =
        setOf(
            "tictactoe",
            "trivia_rush",
            "draw_guess",
            "spin_bottle",
            "ludo_wheel",
            "vault_hunt",
            "slot_777",
        )

    fun hasConflictingLiveGame(
        requestedActivityId: String,
        statuses: List<EntertainmentBackendActivityStatus>,
    ): Boolean =
        statuses.any {
            // The requested activity being live never counts as a conflict.
            it.id in gameActivityIds && it.id != requestedActivityId && it.live
        }
}
