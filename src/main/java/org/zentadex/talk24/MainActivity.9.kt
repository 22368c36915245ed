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
