/*
 * Defines six bottom navigation destinations, each bundling a route string, a label string
 * resource id and a Material icon.
 */
package org.zentadex.talk24

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class BottomDestination(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
) {
    /**
     * Chats, Contacts and Rooms all share the roster route and differ only in the tab query value,
     * so their declaration order (tabs 2, 0, 1) does not follow the tab index.
     */
    Chats("roster?tab=2", R.string.open_chats_tab, Icons.AutoMirrored.Filled.Message),
    Contacts("roster?tab=0", R.string.contacts_tab, Icons.Default.Contacts),
    Rooms("roster?tab=1", R.string.rooms_tab, Icons.Default.Groups),
    Anonymous("anonymous-chat", R.string.anon_chat_title, Icons.Default.BlurOn),
    Mail("mail", R.string.mail_title, Icons.Default.Email),
    Profile("my-profile", R.string.my_profile_title, Icons.Default.Person),
}
