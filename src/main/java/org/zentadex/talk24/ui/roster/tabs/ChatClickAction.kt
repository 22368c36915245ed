/*
 * Handles a tap on a chat row by either toggling the chat's selection or opening the chat.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.OpenChatThread

internal class ChatClickAction(
    private val chat: OpenChatThread,
    private val onChatClick: (String, Boolean, Long?) -> Unit,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // A non-empty selection means selection mode, so a tap then never opens the chat.
        if (selectedIds.value.isNotEmpty()) toggleSelection(selectedIds, chat)
        else onChatClick(chat.contactJid, chat.isGroupChat, null)
    }
}
