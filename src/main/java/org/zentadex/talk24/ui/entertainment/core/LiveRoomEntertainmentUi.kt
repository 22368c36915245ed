/*
 * Bundles what a live-room entertainment card needs to show and react to: display text, icon,
 * accent, route and actions, plus optional Ludo and spin round state with their callbacks.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi

/**
 * Optional game states default to null and callbacks to no-ops, so a card without game content
 * needs only the first seven values.
 */
data class LiveRoomEntertainmentUi(
    val activityId: String,
    val titleRes: Int,
    val icon: ImageVector,
    val accent: Color,
    val title: String,
    val body: String,
    val route: String,
    val actions: List<LiveRoomEntertainmentAction> = emptyList(),
    val canStop: Boolean = false,
    val onStop: () -> Unit = {},
    val ludoGame: RoomLudoGameUi? = null,
    val slotRound: RoomSpinRoundUi? = null,
    val currentBareJid: String = "",
    val onLudoJoinSeat: (Int) -> Unit = {},
    val onLudoRoll: () -> Unit = {},
    val onLudoPawnClick: (Int) -> Unit = {},
)
