package org.zentadex.talk24

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import org.zentadex.talk24.ui.mail.MailScreen
import org.zentadex.talk24.ui.mail.MailViewModel
import org.zentadex.talk24.ui.mail.MailViewModelFactory
import org.zentadex.talk24.ui.mix.MixChannelsScreen
import org.zentadex.talk24.ui.mix.MixChannelsViewModel
import org.zentadex.talk24.ui.mix.MixChannelsViewModelFactory

// This file shows one section of the MainActivity class. The section holds the
// navigation destinations and their argument setup, which are built on the
// activity's repositories and managers. Members declared in other sections
// that this section uses:
//   val settingsRepository: AppSettingsRepository
//   val xmppManager: XmppManager
//   private fun setFlagState(state: MutableState<Boolean>, z: Boolean)
class MainActivity : ComponentActivity() {

    /**
     * String argument with an empty default, so a route opened without this value reads "" rather
     * than null.
     */
    private fun nsArgument(p: NavArgumentBuilder) {
        p.type = NavType.StringType
        p.defaultValue = ""
    }

    /**
     * Same setup as nsArgument: a string type with an empty default.
     */
    private fun defaultUriPattern(p: NavArgumentBuilder) {
        p.type = NavType.StringType
        p.defaultValue = ""
    }

    @Composable
    private fun MixChannelsScreen(
        tabVisibility: MutableState<Boolean>,
        scope: AnimatedContentScope,
        db: NavBackStackEntry
    ) {
        val factory = MixChannelsViewModelFactory(xmppManager)
        // As with the mail screen, the factory only matters on first creation in this store owner.
        val model: MixChannelsViewModel = viewModel(factory = factory)
        // A missing arguments bundle or key gives "", so the screen always gets a non-null channel
        // and post id.
        val channelId = db.arguments?.getString("channelId") ?: ""
        val postId = db.arguments?.getString("postId") ?: ""
        MixChannelsScreen(
            viewModel = model,
            initialChannel = channelId,
            initialPostId = postId,
            onDetailVisibilityChanged = { setFlagState(tabVisibility, it) }
        )
    }
}
