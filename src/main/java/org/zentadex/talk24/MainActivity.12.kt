/*
 * Registers three room-game destinations on a navigation graph, each taking a URL-encoded room jid
 * as its only path argument. Each destination decodes that argument, builds a ChatViewModel for
 * the room through ChatViewModelFactory with isMucRoom set, and hands it to its game screen.
 * Screen callbacks pop the back stack, move to the room's "muc/{jid}" route with the jid
 * re-encoded, or, for trivia and draw-guess, open "store/games". The activity's xmppManager goes
 * into every factory, so all three destinations use that one manager.
 */
package org.zentadex.talk24

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.entertainment.RoomDrawGuessScreen
import org.zentadex.talk24.ui.entertainment.RoomGameScreen
import org.zentadex.talk24.ui.entertainment.RoomTriviaRushScreen

class MainActivity : ComponentActivity() {

    private fun NavGraphBuilder.roomGameContent(
        activity: MainActivity,
        navController: NavHostController
    ) {
        // Room game menu
        composable(
            route = "room_games/{jid}",
            arguments = listOf(
                androidx.navigation.navArgument("jid") { type = NavType.StringType }
            )
        ) { backStackEntry ->
            val jidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
            // Decoding reverses the caller's encoding, so "a%2Fb" becomes "a/b" before it reaches
            // the factory; a missing argument falls back to "" and arrives as an empty
            // conversation jid.
            val roomJid = Uri.decode(jidEncoded)
            // The key joins a route prefix with the decoded jid, so viewModel returns the same
            // instance for this screen and room across recompositions; the factory only runs when
            // no ViewModel exists for the key.
            val viewModelKey = "room_games_${roomJid}"
            val chatViewModelFactory = ChatViewModelFactory(
                xmppManager = activity.xmppManager,
                conversationJid = roomJid,
                isMucRoom = true
            )
            val gameVm: ChatViewModel = viewModel(key = viewModelKey, factory = chatViewModelFactory)

            RoomGameScreen(
                viewModel = gameVm,
                onBack = { navController.popBackStack() },
                onJoinMucWithAvatar = {
                    navController.navigate("muc/${Uri.encode(roomJid)}") {
                        // Re-encoding keeps a jid containing "/" from splitting the route into
                        // extra segments; if this room's muc entry is on the back stack, entries
                        // above it, including this screen, are popped, and inclusive = false keeps
                        // that entry itself.
                        popUpTo("muc/${Uri.encode(roomJid)}") { inclusive = false }
                        // After that pop the muc entry is on top, so launchSingleTop reuses it
                        // instead of pushing a copy; with no such entry, popUpTo does nothing and
                        // a new one is pushed.
                        launchSingleTop = true
                    }
                }
            )
        }

        composable(
            route = "room_trivia_rush/{jid}",
            arguments = listOf(navArgument("jid") { type = NavType.StringType })
        ) { backStackEntry ->
            val jidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
            val roomJid = Uri.decode(jidEncoded)
            // The distinct prefix keeps this screen's ViewModel apart from the game menu's for the
            // same room.
            val viewModelKey = "room_trivia_rush_${roomJid}"

            val factory = ChatViewModelFactory(
                xmppManager = activity.xmppManager,
                conversationJid = roomJid,
                isMucRoom = true
            )
            val triviaVm: ChatViewModel = viewModel(key = viewModelKey, factory = factory)

            RoomTriviaRushScreen(
                viewModel = triviaVm,
                onBack = { navController.popBackStack() },
                onJoinMucWithAvatar = {
                    navController.navigate("muc/${Uri.encode(roomJid)}") {
                        // With no popUpTo here, the trivia screen stays below a newly pushed muc
                        // entry unless a muc destination is already on top.
                        launchSingleTop = true
                    }
                },
                onOpenGameStore = {
                    navController.navigate("store/games")
                }
            )
        }

        composable(
            route = "room_draw_guess/{jid}",
            arguments = listOf(navArgument("jid") { type = NavType.StringType })
        ) { backStackEntry ->
            val jidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
            val roomJid = Uri.decode(jidEncoded)
            val viewModelKey = "room_draw_guess_${roomJid}"

            val factory = ChatViewModelFactory(
                xmppManager = activity.xmppManager,
                conversationJid = roomJid,
                isMucRoom = true
            )
            val drawVm: ChatViewModel = viewModel(key = viewModelKey, factory = factory)

            RoomDrawGuessScreen(
                viewModel = drawVm,
                onBack = { navController.popBackStack() },
                onJoinMucWithAvatar = {
                    navController.navigate("muc/${Uri.encode(roomJid)}") {
                        // Same navigation as trivia: only launchSingleTop, so this screen stays on
                        // the back stack under the chat.
                        launchSingleTop = true
                    }
                },
                onOpenGameStore = {
                    navController.navigate("store/games")
                }
            )
        }
    }
}
