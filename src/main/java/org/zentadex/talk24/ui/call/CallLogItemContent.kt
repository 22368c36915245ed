/*
 * Renders one call-log row of a lazy list by index: it takes the message at that index, looks up
 * its contact, and passes both, with open and delete callbacks, to CallLogRow.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.util.Locale
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.ui.roster.RosterViewModel

internal class CallLogItemContent(
  private val items: List<ChatMessage>,
  private val contactsByJid: Map<String, Contact>,
  private val onOpenChat: (ChatMessage) -> Unit,
  private val viewModel: RosterViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val message = items[index]
        // Contacts are keyed by the lower-cased bare JID (resource part stripped).
        val contact = contactsByJid[message.contactJid.substringBefore("/").lowercase(Locale.ROOT)]
        // Both callbacks are remembered with the message as a key, so recomposition reuses the
        // same lambda until the message or dependency changes.
        val onClick = remember(onOpenChat, message) { { onOpenChat(message) } }
        // Deletion goes through the view model by message id; contact above is null when no entry
        // matches.
        val onDelete = remember(viewModel, message) { { viewModel.deleteCallLogEntry(message.id) } }
        CallLogRow(message, contact, onClick, onDelete)
    }
}
