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
import org.zentadex.talk24.ui.admin.AdminCommandsScreen
import org.zentadex.talk24.ui.admin.ServerAdminScreen
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.room.RoomAuditScreen
import org.zentadex.talk24.ui.room.RoomAuditViewModel
import org.zentadex.talk24.ui.room.RoomAuditViewModelFactory
import org.zentadex.talk24.ui.room.RoomConfigScreen
import org.zentadex.talk24.ui.room.RoomDirectoryScreen
import org.zentadex.talk24.ui.room.RoomProfileScreen

class MainActivity : ComponentActivity() {

// Navigation destinations for the admin, room audit, room profile, room directory
// and room configuration screens.
private fun NavGraphBuilder.adminAndRoomDestinations(
    navController: NavHostController,
) {
    composable(
        route = ROOMS_AUDIT_ROUTE,
        arguments = listOf(navArgument("jid") {
            type = NavType.StringType
        }),
    ) { backStackEntry ->
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        // Keyed by room JID so that a different room never reuses an already created audit view
        // model.
        val viewModel: RoomAuditViewModel = viewModel(
            key = "room_audit_$roomJid",
            factory = RoomAuditViewModelFactory(xmppManager, roomJid),
        )
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        RoomAuditScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }
    composable(
        route = ROOM_PROFILE_ROUTE,
        arguments = listOf(
            navArgument("jid") {
                type = NavType.StringType
            },
            navArgument("title") {
                type = NavType.StringType
                // The empty default makes the title optional in the route; the JID has no default.
                defaultValue = ""
            },
        ),
    ) { backStackEntry ->
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        // Arguments are decoded because routes carry them URI-encoded; a missing value decodes to
        // an empty string.
        val title = Uri.decode(backStackEntry.arguments?.getString("title") ?: "")
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        RoomProfileScreen(xmppManager, roomJid, title, onBack)
    }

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

    composable(
        route = ROOMS_CONFIG_ROUTE,
        arguments = listOf(navArgument("jid") {
            type = NavType.StringType
        }),
    ) { backStackEntry ->
        val onBack: () -> Unit = remember(navController) { { roomConfigPopBack(navController) } }
        val onJidChanged: (String, Boolean) -> Unit = remember(navController) { { targetJid: String, isPublishedRoom: Boolean -> roomConfigJidChanged(navController, targetJid, isPublishedRoom) } }
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("jid") ?: "")
        // The "room_config_" prefix gives the config screen its own instance, separate from the
        // directory's for the same room.
        val viewModel: ChatViewModel = viewModel(
            key = "room_config_$roomJid",
            factory = ChatViewModelFactory(xmppManager, roomJid, true),
        )
        RoomConfigScreen(viewModel, onBack, onJidChanged)
    }
}
}
