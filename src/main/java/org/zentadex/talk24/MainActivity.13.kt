/*
 * Builds the activity's Compose UI as a navigation graph whose three routes each show a room game
 * screen: spin bottle, ludo wheel and vault hunt. Each route reads a URI-encoded room JID from its
 * path, decodes it and gets a ChatViewModel whose key joins the game name with the room, built by
 * ChatViewModelFactory in group mode. Every screen gets the same three callbacks, which act on one
 * shared NavController: back pops the stack, chat opens the room's "muc/" route with the JID
 * encoded again, and games opens "store/games".
 */
package org.zentadex.talk24

import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navArgument
import androidx.navigation.compose.rememberNavController
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.entertainment.RoomLudoWheelScreen
import org.zentadex.talk24.ui.entertainment.RoomSpinBottleScreen
import org.zentadex.talk24.ui.entertainment.RoomVaultHuntScreen

/**
 * Main Activity housing the Navigation graph.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            // rememberNavController keeps the same controller across recompositions, so all the
            // callbacks below work on one back stack.
            val navController = rememberNavController()

            NavHost(
                navController = navController,
                startDestination = "main"
            ) {
                composable(
                    route = "room_spin_bottle/{jid}",
                    arguments = listOf(navArgument("jid") { type = NavType.StringType })
                ) { backStackEntry ->
                    val roomJidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
                    // The JID arrives encoded so characters such as '/' cannot split the route;
                    // for example "a%2Fb" decodes to "a/b".
                    val roomJid = Uri.decode(roomJidEncoded)
                    // Keyed per room so each game keeps its own view model
                    val gameKey = "room_spin_bottle_$roomJid"
                    // The factory runs only when the view model store has no instance under this
                    // key yet; later recompositions get the existing instance back.
                    val chatViewModel: ChatViewModel = viewModel(
                        key = gameKey,
                        factory = ChatViewModelFactory(xmppManager, roomJid, isGroup = true)
                    )
                    RoomSpinBottleScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() },
                        onOpenChat = {
                            navController.navigate("muc/${Uri.encode(roomJid)}") {
                                // If the room chat is already on top of the back stack, no second
                                // copy is pushed.
                                launchSingleTop = true
                            }
                        },
                        onOpenGames = { navController.navigate("store/games") }
                    )
                }

                composable(
                    route = "room_ludo_wheel/{jid}",
                    arguments = listOf(navArgument("jid") { type = NavType.StringType })
                ) { backStackEntry ->
                    val roomJidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
                    val roomJid = Uri.decode(roomJidEncoded)
                    // Uses the same pattern as spin bottle, and the key prefix is different. The
                    // ludo view model for a room is therefore separate from the spin bottle one.
                    val gameKey = "room_ludo_wheel_$roomJid"
                    val chatViewModel: ChatViewModel = viewModel(
                        key = gameKey,
                        factory = ChatViewModelFactory(xmppManager, roomJid, isGroup = true)
                    )
                    RoomLudoWheelScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() },
                        onOpenChat = {
                            navController.navigate("muc/${Uri.encode(roomJid)}") {
                                // This works like the spin bottle chat link, so repeated taps
                                // reuse a room chat already on top.
                                launchSingleTop = true
                            }
                        },
                        onOpenGames = { navController.navigate("store/games") }
                    )
                }

                composable(
                    route = "room_vault_hunt/{jid}",
                    arguments = listOf(navArgument("jid") { type = NavType.StringType })
                ) { backStackEntry ->
                    val roomJidEncoded = backStackEntry.arguments?.getString("jid") ?: ""
                    val roomJid = Uri.decode(roomJidEncoded)
                    // Vault hunt keeps its own view model per room, apart from the other two
                    // games.
                    val gameKey = "room_vault_hunt_$roomJid"
                    val chatViewModel: ChatViewModel = viewModel(
                        key = gameKey,
                        factory = ChatViewModelFactory(xmppManager, roomJid, isGroup = true)
                    )
                    RoomVaultHuntScreen(
                        viewModel = chatViewModel,
                        onBack = { navController.popBackStack() },
                        onOpenChat = {
                            navController.navigate("muc/${Uri.encode(roomJid)}") {
                                // As in the other routes, a room chat already on top is reused
                                // rather than duplicated.
                                launchSingleTop = true
                            }
                        },
                        onOpenGames = { navController.navigate("store/games") }
                    )
                }
            }
        }
    }
}
