package org.zentadex.talk24

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.room.RoomConfigScreen
import org.zentadex.talk24.ui.room.RoomDirectoryScreen

class MainActivity : ComponentActivity() {

// Navigation destinations for the admin, room audit, room profile, room directory
// and room configuration screens.
private fun NavGraphBuilder.adminAndRoomDestinations(
    navController: NavHostController,
) {
    composable(
        route = ROOMS_DIRECTORY_BASE_ROUTE,
        arguments = listOf(navArgument("jid") {
            type = NavType.StringType
        }),
    ) { backStackEntry ->
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        // The key carries the room JID so each room gets its own ChatViewModel in this entry's
        // store, and the "room_occupants_" prefix keeps it apart from the "room_config_" instance
        // of the same class.
        val viewModel: ChatViewModel = viewModel(
            key = "room_occupants_$roomJid",
            factory = ChatViewModelFactory(xmppManager, roomJid, true),
        )
        RoomDirectoryScreen(viewModel, onBack)
    }
}
}
