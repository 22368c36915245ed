package org.zentadex.talk24.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import org.zentadex.talk24.model.ServerAnnouncement

/**
 * A wrapper class responsible for rendering individual server announcements and forwarding user interaction callbacks.
 * @param items the underlying list of [ServerAnnouncement] objects.
 * @param onDismiss callback triggered when an announcement is dismissed.
 * @param onJoinRoom callback triggered when a card's join action is activated.
 *
 */
class AnnouncementItemContent(
    private val items: List<Any?>,
    private val onDismiss: (ServerAnnouncement) -> Unit,
    private val onJoinRoom: (roomJid: String, announcement: ServerAnnouncement) -> Unit,
) {
    /**
     * Renders the announcement at [index] as a card wired to the dismiss and join callbacks.
     *
     * @receiver [LazyItemScope] of the list the item is placed in.
     * @param index the list index isolated for rendering.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Since items holds Any?, this cast throws ClassCastException for null or for any entry
        // that is not a ServerAnnouncement.
        val item = items[index] as ServerAnnouncement

        // Both callbacks capture this item, so each card reports its own announcement. onJoinRoom
        // also receives the room JID that the card supplies.
        PremiumCardItem(
            announcement = item,
            onDismiss = { onDismiss(item) },
            onJoinRoom = { roomJid -> onJoinRoom(roomJid, item) }
        )
    }
}
