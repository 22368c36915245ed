/*
 * One refresh request: which activity to reload, and whether its scores reload too.
 */
package org.zentadex.talk24.ui.entertainment.core

data class RoomEntertainmentRefreshAction(
    val activityId: String,
    val refreshScores: Boolean,
)
