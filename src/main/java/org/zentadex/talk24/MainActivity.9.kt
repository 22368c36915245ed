package org.zentadex.talk24

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.chat.routes.Talk24ChatRouteScreen
import org.zentadex.talk24.ui.room.components.ParticipantDetailsScreen
import org.zentadex.talk24.ui.roster.ContactDetailsScreen

class MainActivity : ComponentActivity() {

    /** Room chat screen with its [ChatViewModel], keyed per room, and its navigation callbacks. */
    @Composable
    private fun AnimatedContentScope.ChatRoute(
        navController: androidx.navigation.NavHostController,
        backStackEntry: androidx.navigation.NavBackStackEntry,
    ) {
        // Route arguments are decoded because every navigate call encodes JIDs; a missing argument
        // becomes an empty JID.
        val jid      = Uri.decode(backStackEntry.arguments?.getString("jid")      ?: "")
        val msgId    = backStackEntry.arguments?.getLong("msgId") ?: -1L

        // The per-room key keeps two rooms from sharing one ChatViewModel in the same store; the
        // prefix separates room keys from other keys.
        val vm: ChatViewModel = viewModel(
            key     = "muc_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, isRoom = true),
        )
        // -1 means no message to highlight
        val highlight = if (msgId != -1L) msgId else null
        // JIDs are encoded so that characters like '/' stay inside one route segment.
        Talk24ChatRouteScreen(
            vm             = vm,
            navController  = navController,
            onBack         = { navController.popBackStack() },
            onOpenRoom     = { targetJid, isRoom ->
                val prefix = if (isRoom) "muc" else "chat"
                navController.navigate("$prefix/${Uri.encode(targetJid)}")
            },
            onOpenContact  = { targetJid ->
                navController.navigate("contact-details/${Uri.encode(targetJid)}")
            },
            onOpenParticipant = { targetJid, roomJid ->
                navController.navigate("participant-details/${Uri.encode(targetJid)}?roomJid=${Uri.encode(roomJid)}")
            },
            onOpenAdminCommands = { roomJid ->
                navController.navigate("admin-commands/${Uri.encode(roomJid)}")
            },
            onLeaveComplete = {
                navController.navigate("roster?tab=2") {
                    // Clearing the whole back stack, inclusive, leaves the roster as the only
                    // entry, so Back cannot return to the room just left.
                    popUpTo(0) { inclusive = true }
                }
            },
            highlightId    = highlight,
        )
    }

    /**
     * Participant details screen; roomJid comes from the query argument.
     */
    @Composable
    private fun AnimatedContentScope.ParticipantDetailsRoute(
        navController: androidx.navigation.NavHostController,
        backStackEntry: androidx.navigation.NavBackStackEntry,
    ) {
        val jid     = Uri.decode(backStackEntry.arguments?.getString("jid")     ?: "")
        // A missing roomJid query argument yields an empty string, not null.
        val roomJid = Uri.decode(backStackEntry.arguments?.getString("roomJid") ?: "")
        ParticipantDetailsScreen(
            participantJid = jid,
            roomJid        = roomJid,
            xmppManager    = xmppManager,
            onBack         = { navController.popBackStack() },
            onOpenChat     = { targetJid, isRoom ->
                val prefix = if (isRoom) "muc" else "chat"
                navController.navigate("$prefix/${android.net.Uri.encode(targetJid)}")
            },
        )
    }
}
