package org.zentadex.talk24.ui.chat.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.R

/** Bottom bar of the system notification chat, which cannot be answered. */
@Composable
internal fun SystemNotificationReadOnlyBar() {
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
        Text(
            text = stringResource(R.string.system_notifications_read_only),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(12.dp),
        )
    }
}

/** Floats above the input: scrolls to the newest message; shows how many arrived meanwhile. */
@Composable
internal fun ScrollToBottomFab(unreadCount: Int, onClick: () -> Unit) {
    // Placed wholly above the input row it shares a Box with (it takes no height there), so it
    // never covers the send button.
    val above = Modifier.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        layout(placeable.width, 0) { placeable.place(0, -placeable.height) }
    }
    Box(modifier = above.fillMaxWidth().padding(end = 16.dp, bottom = 8.dp), contentAlignment = Alignment.BottomEnd) {
        BadgedBox(badge = { if (unreadCount > 0) Badge { Text(unreadCount.toString()) } }) {
            SmallFloatingActionButton(onClick = onClick) {
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = stringResource(R.string.new_messages_summary))
            }
        }
    }
}

/**
 * Subtitle of a direct chat: nothing while the connection has an error or for a room-private chat,
 * else the contact's presence (mode for available contacts), else "last seen" with the time.
 */
internal fun directChatSubtitle(
    connectionError: Boolean,
    isMucPrivateChat: Boolean,
    presenceType: Presence.Type?,
    presenceMode: Presence.Mode?,
    lastSeen: String?,
): String? = when {
    connectionError -> null
    isMucPrivateChat -> null
    presenceType == Presence.Type.available -> (presenceMode ?: Presence.Mode.available).toString()
    !lastSeen.isNullOrBlank() -> lastSeen
    else -> null
}
