/*
 * Describes the one playable game here, and its card follows live room state. The descriptor is
 * fixed at object creation, and build copies its text, icon, accent, tab, surfaces and
 * capabilities into each spec. build then takes state, metric, routes and actions from the room
 * context. Its capabilities set upcoming to false, while the other modules shown here inherit the
 * always-locked build of the upcoming base.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.Color

import org.zentadex.talk24.R

internal object TicTacToeActivityModule : EntertainmentActivityModule {
    override val kind = EntertainmentActivityKind.TicTacToe

    override val descriptor = EntertainmentActivityDescriptor(
        kind = kind,
        backendId = "tictactoe",
        titleRes = R.string.entertainment_tictactoe_title,
        descriptionRes = R.string.entertainment_tictactoe_desc,
        adminBodyRes = R.string.admin_entertainment_games_scope,
        icon = Icons.Default.SportsEsports,
        accent = Color(0xFF7C3AED),
        storeTab = "games",
        storeProductType = "room_tictactoe",
        surfaces = setOf(
            EntertainmentActivitySurface.Manage,
            EntertainmentActivitySurface.Floating,
            EntertainmentActivitySurface.Scoreboard,
            EntertainmentActivitySurface.Announcement,
        ),
        capabilities = EntertainmentActivityCapabilities(upcoming = false),
    )

    override fun build(context: EntertainmentRoomContext): EntertainmentActivitySpec {
        // Only the first game flagged active is used, so any other active games are ignored; an
        // empty list gives null.
        val active = context.activeGames.firstOrNull { it.active }
        return EntertainmentActivitySpec(
            kind,
            descriptor.titleRes,
            descriptor.descriptionRes,
            descriptor.icon,
            descriptor.accent,
            state = when {
                // A live game wins over availability, so a card can show Live while gameAvailable
                // is false, and in that case the route and both game actions are still withheld.
                active != null -> EntertainmentActivityState.Live
                context.gameAvailable -> EntertainmentActivityState.Available
                else -> EntertainmentActivityState.Locked
            },
            metric = active?.let {
                // Fall back to the JID's local part when a player has no nickname.
                val x = it.nickX.ifBlank { it.playerX.substringBefore("@") }
                // With an empty O nickname and a player JID "bob@host", the metric reads "alice /
                // bob". With no active game it is the empty string.
                val o = it.nickO.ifBlank { it.playerO.substringBefore("@") }
                "$x / $o"
            }.orEmpty(),
            route = if (context.gameAvailable) EntertainmentRoutes.roomTicTacToe(context.roomJid) else null,
            descriptor.storeTab,
            descriptor.surfaces,
            descriptor.capabilities,
            primaryAction = if (context.gameAvailable) {
                // Same route as route, so the card and its button lead to the same screen.
                EntertainmentActivityAction(
                    EntertainmentActionKind.Open,
                    R.string.entertainment_open_tictactoe,
                    Icons.Default.PlayArrow,
                    EntertainmentRoutes.roomTicTacToe(context.roomJid),
                )
            } else {
                // The store action is built without a route.
                EntertainmentActivityAction(
                    EntertainmentActionKind.Store,
                    R.string.entertainment_open_store,
                    Icons.Default.ShoppingCart,
                )
            },
            secondaryAction = if (context.gameAvailable) {
                // The scoreboard button appears only while the game is available and is marked
                // promoted. Otherwise the card has no secondary action.
                EntertainmentActivityAction(
                    EntertainmentActionKind.Scoreboard,
                    R.string.entertainment_open_scoreboard,
                    Icons.Default.EmojiEvents,
                    EntertainmentRoutes.roomTicTacToeScores(context.roomJid),
                    promoted = true,
                )
            } else {
                null
            },
        )
    }
}
