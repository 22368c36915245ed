/*
 * Defines the bottom-bar tabs, each with a navigation route, a label string resource and an icon.
 * It also maps the current route back to the tab to highlight and decides whether the bar is
 * shown. The lookups match route patterns containing {placeholders}, while each entry's route is a
 * concrete string with its arguments filled in.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector
import org.zentadex.talk24.R

enum class BottomDestination(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector
) {
    /**
     * Chats and Rooms share the roster route and differ only in the tab argument, 2 versus 1.
     */
    Chats("roster?tab=2", R.string.open_chats_tab, Icons.AutoMirrored.Filled.Message),
    Rooms("roster?tab=1", R.string.rooms_tab, Icons.Filled.Groups),
    Channels("mix-channels", R.string.mix_channels_nav_title, Icons.Filled.DynamicFeed),
    Anonymous("anonymous-chat", R.string.anon_chat_title, Icons.Filled.BlurOn),
    Mail("mail", R.string.mail_title, Icons.Filled.Email),
    Profile("my-profile", R.string.my_profile_title, Icons.Filled.Person);

    companion object {
        /**
         * Only tab == 1 selects Rooms, so tab 2, 0 or any other value gives Chats; a null or
         * unlisted route yields null and no tab is highlighted.
         */
        fun fromRoute(route: String?, tab: Int): BottomDestination? = when (route) {
            "roster?tab={tab}", "roster" -> if (tab == 1) Rooms else Chats
            "mix-channels", "mix-channels?channelId={channelId}&postId={postId}" -> Channels
            "anonymous-chat", "anonymous-session" -> Anonymous
            "mail" -> Mail
            "my-profile" -> Profile
            else -> null
        }

        /**
         * This set holds the same eight patterns that fromRoute recognises, so a route shows the
         * bar exactly when it maps to a tab.
         */
        private val SHOW_BOTTOM_BAR_ROUTES = setOf(
            "roster?tab={tab}",
            "roster",
            "mix-channels",
            "mix-channels?channelId={channelId}&postId={postId}",
            "anonymous-chat",
            "anonymous-session",
            "mail",
            "my-profile"
        )
        
        fun shouldShowBottomBar(route: String?): Boolean {
            // A null route is never in the set, so it hides the bar.
            return route in SHOW_BOTTOM_BAR_ROUTES
        }
    }
}
