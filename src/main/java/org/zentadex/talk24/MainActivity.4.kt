package org.zentadex.talk24

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import kotlinx.coroutines.CoroutineScope
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.login.LoginScreen
import org.zentadex.talk24.ui.login.LoginViewModel
import org.zentadex.talk24.ui.login.LoginViewModelFactory
import org.zentadex.talk24.ui.login.RegisterScreen
import org.zentadex.talk24.ui.roster.RosterScreen
import org.zentadex.talk24.ui.roster.RosterViewModel

class MainActivity : ComponentActivity() {

    @Composable
    private fun AnimatedContentScope.rosterRoute(
        viewModel: RosterViewModel,
        activity: MainActivity,
        controller: NavHostController,
        coroutineScope: CoroutineScope,
        context: Context,
        voiceCallCoordinator: VoiceCallCoordinator,
        callPermissionLauncher: ManagedActivityResultLauncher<*, *>,
        pendingOutgoingCallJid: MutableState<String?>,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle falls back to tab 2, the same default tabArgumentBuilder
        // declares, so both places must change together.
        val selectedTab = backStackEntry.arguments?.getInt("tab") ?: 2
        RosterScreen(
            viewModel,
            selectedTab,
            false,
            { activity.xmppManager.logout() },
            { controller.navigate("settings") },
            { controller.navigate("profile") },
            { jid: String, isGroup: Boolean, msgId: Long? ->
                val route = if (isGroup) "muc" else "chat"
                // Uri.encode escapes '/', '?' and similar characters, so the jid stays one path
                // segment and cannot be read as a query.
                val encodedJid = Uri.encode(jid)
                // msgId is appended only when present, so the route must accept it as an optional
                // query argument.
                val navTarget =
                    if (msgId != null) "$route/$encodedJid?msgId=$msgId" else "$route/$encodedJid"
                controller.navigate(navTarget)
            },
            { jid: String -> controller.navigate("contact-details/${Uri.encode(jid)}") },
            { jid: String, title: String? ->
                val encodedJid = Uri.encode(jid)
                // A null title is sent as an empty query value rather than the text "null".
                val encodedTitle = Uri.encode(title ?: "")
                controller.navigate("room-profile/$encodedJid?title=$encodedTitle")
            },
            { lang: String -> rosterAction1(coroutineScope, activity, lang) },
            { rosterAction2(controller) },
            { rosterAction3(controller) },
            { rosterAction4(activity, coroutineScope, controller) },
            { rosterAction5(controller) },
            { rosterAction6(controller) },
            { peerJid: String ->
                rosterAction7(context, voiceCallCoordinator, callPermissionLauncher, pendingOutgoingCallJid, peerJid)
            }
        )
    }

}
