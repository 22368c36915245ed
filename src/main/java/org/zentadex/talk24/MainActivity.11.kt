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
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.ChatViewModelFactory
import org.zentadex.talk24.ui.entertainment.RoomAudioStageEntertainmentScreen
import org.zentadex.talk24.ui.entertainment.RoomEntertainmentHubScreen
import org.zentadex.talk24.ui.entertainment.RoomPollResultsScreen
import org.zentadex.talk24.ui.entertainment.RoomPollScreen

class MainActivity : ComponentActivity() {

    // Opens a group chat ("muc/...") or a direct chat ("chat/...") for the given JID.
    private fun NavHostController.navigateToChat(jid: String, isMuc: Boolean) {
        // Encoding keeps a '/' inside the JID (for example "room@host/nick" becomes
        // "room@host%2Fnick") from splitting the route into extra path segments.
        navigate((if (isMuc) "muc" else "chat") + "/" + Uri.encode(jid))
    }

    // The "jid" route argument is URI-encoded; an absent argument becomes an empty JID.
    private val NavBackStackEntry.jid: String get() = Uri.decode(arguments?.getString("jid").orEmpty())

    /**
     * The trailing Unit makes the lambda a () -> Unit instead of returning popBackStack's Boolean.
     * Each read of this property builds a new lambda.
     */
    private val NavHostController.chatBackHandler get() = { popBackStack(); Unit }

    /**
     * Declares the route argument as a string, which the jid accessor reads back and decodes.
     */
    private fun NavArgumentBuilder.chatArgument() { type = NavType.StringType }

    // region Room polls

    @Composable
    private fun AnimatedContentScope.roomPollScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        val jid = backStackEntry.jid
        // The key includes the screen name and the JID, so each room gets its own ChatViewModel
        // per screen, and two rooms never share one.
        val viewModel: ChatViewModel = viewModel(
            key = "room_polls_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        // remember keeps one back-handler instance for as long as the controller stays the same,
        // so recomposition does not pass a new lambda each time.
        val onBack = remember(controller) { controller.chatBackHandler }
        RoomPollScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }

    private fun NavArgumentBuilder._poll() { type = NavType.StringType }

    // endregion Room polls

    // region Poll results

    @Composable
    private fun AnimatedContentScope.roomPollResultsScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_poll_results_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        val onBack = remember(controller) { controller.chatBackHandler }
        RoomPollResultsScreen(
            viewModel = viewModel,
            onBack    = onBack,
        )
    }

    private fun NavArgumentBuilder._pollResults() { type = NavType.StringType }

    // endregion Poll results

    // region Entertainment hub

    @Composable
    private fun AnimatedContentScope.entertainmentScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_entertainment_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        val onBack    = remember(controller) { controller.chatBackHandler }
        // The route is navigated to exactly as the hub screen supplies it.
        val onOpenRoom = remember(controller) { { route: String -> controller.navigate(route) } }
        // The tab value is appended to "store/" without encoding.
        val onOpenTab  = remember(controller) { { tab: String -> controller.navigate("store/$tab") } }
        RoomEntertainmentHubScreen(
            viewModel = viewModel,
            onBack    = onBack,
            onOpenRoom = onOpenRoom,
            onOpenTab  = onOpenTab,
        )
    }

    private fun NavArgumentBuilder._entertainment() { type = NavType.StringType }

    // endregion Entertainment hub

    // region Audio stage

    @Composable
    private fun AnimatedContentScope.audioStageScreen(controller: NavHostController, backStackEntry: NavBackStackEntry) {
        val jid = backStackEntry.jid
        val viewModel: ChatViewModel = viewModel(
            key = "room_audio_stage_$jid",
            factory = ChatViewModelFactory(xmppManager, jid, true),
        )
        val onBack = remember(controller) { controller.chatBackHandler }
        RoomAudioStageEntertainmentScreen(
            viewModel = viewModel,
            onBack = onBack,
        )
    }

    private fun NavArgumentBuilder._audioStage() { type = NavType.StringType }

    // endregion Audio stage

}
