package org.zentadex.talk24

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.chat.routes.Talk24ChatRouteScreen
import org.zentadex.talk24.ui.store.StoreScreen
import org.zentadex.talk24.ui.store.StoreViewModel

class MainActivity : ComponentActivity() {

    // Route argument declared as a plain string.
    private fun NavArgumentBuilder.stringArgument() {
        type = NavType.StringType
    }

    // Optional long route argument; -1 means "not given".
    private fun NavArgumentBuilder.optionalLongArgument() {
        type = NavType.LongType
        defaultValue = -1L
    }

    @Composable
    private fun AnimatedContentScope.StoreRoute(
        model: StoreViewModel,
        controller: NavHostController,
        backStackEntry: NavBackStackEntry,
    ) {
        // Remembered per controller so recomposition passes the screen the same lambda.
        val popBack: () -> Unit = remember(controller) { { controller.popBackStack() } }
        // A missing tab argument becomes an empty string.
        val tabArg = backStackEntry.arguments?.getString("tab").orEmpty()
        StoreScreen(model, popBack, tabArg)
    }

    @Composable
    private fun AnimatedContentScope.ChatRoute(
        activity: MainActivity,
        coordinator: VoiceCallCoordinator,
        controller: NavHostController,
        backStackEntry: NavBackStackEntry,
    ) {
        val encodedJid = backStackEntry.arguments?.getString("jid").orEmpty()
        // Route segments carry the jid Uri-encoded, as the navigate calls below build them, so it
        // is decoded before use.
        val jid = Uri.decode(encodedJid)
        // The -1 default from optionalLongArgument means no message was given, so it becomes null
        // rather than being used as a message id.
        val initialMsgId = backStackEntry.arguments?.getLong("msgId")?.takeIf { it != -1L }
        val xmppManager = activity.getXmppManager()
        val factory = ChatViewModelFactory(xmppManager, jid, false, coordinator)
        // Keyed by jid so that each conversation gets its own ChatViewModel rather than reusing
        // one built for another jid.
        val chatModel: ChatViewModel = viewModel(key = jid, factory = factory)

        val popBack: () -> Unit = remember(controller) {
            { controller.popBackStack() }
        }
        val openChat = remember(controller) {
            { targetJid: String, isMuc: Boolean ->
                val prefix = if (isMuc) "muc" else "chat"
                controller.navigate("$prefix/${Uri.encode(targetJid)}")
            }
        }
        val openContact = remember(controller) {
            { targetJid: String ->
                controller.navigate("contact-details/${Uri.encode(targetJid)}")
            }
        }
        val openParticipant = remember(controller) {
            { targetJid: String, roomJid: String ->
                controller.navigate("participant-details/${Uri.encode(targetJid)}?roomJid=${Uri.encode(roomJid)}")
            }
        }
        val openAdmin = remember(controller) {
            { targetJid: String ->
                controller.navigate("admin-commands/${Uri.encode(targetJid)}")
            }
        }
        val openRoster = remember(controller) {
            {
                controller.navigate("roster?tab=2") {
                    // Popping up to 0 inclusively clears the whole back stack, so the roster
                    // becomes the only destination and back leaves it.
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        Talk24ChatRouteScreen(
            chatModel,
            controller,
            popBack,
            openChat,
            openContact,
            openParticipant,
            openAdmin,
            openRoster,
            initialMsgId,
        )
    }

}
