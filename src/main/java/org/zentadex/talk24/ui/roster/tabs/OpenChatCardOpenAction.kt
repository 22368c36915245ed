package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.requestChatHistoryAroundMessage

internal class OpenChatCardOpenAction(
    private val viewModel: RosterViewModel,
    private val chat: OpenChatThread
) : () -> Unit {
    /**
     * Fetches the archived history up to the thread's newest message; a thread without a stored
     * message fetches nothing.
     */
    override fun invoke() {
        val messageId = chat.latestMessageId ?: return
        viewModel.requestChatHistoryAroundMessage(
            centerMessageId = messageId,
            fromUserJid = if (chat.isGroupChat) null else chat.contactJid,
            roomJid = if (chat.isGroupChat) chat.contactJid else null,
        )
    }
}
