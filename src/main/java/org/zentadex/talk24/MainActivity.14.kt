/*
 * Shows the slot 777 room screen as a navigation destination and declares string-typed route
 * arguments. The route takes the room jid from the back stack entry, decodes it, and gets a chat
 * view model scoped to that room. Its callbacks pop back or navigate to the room chat or the games
 * store.
 */
package org.zentadex.talk24

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import org.zentadex.talk24.ui.about.AboutScreen
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.entertainment.RoomActivityScoreboardScreen
import org.zentadex.talk24.ui.entertainment.RoomGameScoreboardScreen
import org.zentadex.talk24.ui.entertainment.RoomSlot777Screen

// Navigation destinations for the slot 777 room, the game and activity scoreboards and the
// about screen, with their argument setup.
class MainActivity : ComponentActivity() {

    @Composable
    private fun AnimatedContentScope.room777Route(
        activity: MainActivity,
        controller: NavHostController,
        navBackStackEntry: NavBackStackEntry
    ) {
        // A missing "jid" argument becomes an empty string instead of null.
        val jidEncoded = navBackStackEntry.arguments?.getString("jid").orEmpty()
        val jid = Uri.decode(jidEncoded)
        // The key includes the decoded jid, so jid "a@b" gets key "room_slot_777_a@b" and each
        // room keeps its own view model.
        val xmessageVm: ChatViewModel = viewModel(
            key = "room_slot_777_$jid",
            factory = ChatViewModelFactory(
                activity.getXmppManager(),
                jid,
                true
            )
        )
        RoomSlot777Screen(
            viewModel = xmessageVm,
            onBack = {
                controller.popBackStack()
            },
            onNavigateToXmessage = {
                controller.navigate("muc/${Uri.encode(jid)}") {
                    // This does not push a second copy of the room chat when it is already on top
                    // of the back stack.
                    launchSingleTop = true
                }
            },
            onNavigateToStore = {
                controller.navigate("store/games")
            }
        )
    }

/**
 * This only sets the argument type to string.
 */
private fun NavArgumentBuilder.slot777JidArgument() {
    type = NavType.StringType
}

/**
 * This sets only the type, the same as the slot 777 argument.
 */
private fun NavArgumentBuilder.aboutJidArgument() {
    type = NavType.StringType
}
}
