package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel

internal class OpenChatCardDismissAction(
    private val viewModel: RosterViewModel,
    private val chat: OpenChatThread
) : () -> Unit {
    /**
     * The card has already asked for confirmation; the group flag goes along with the JID.
     */
    override fun invoke() = viewModel.deleteChat(chat.contactJid, chat.isGroupChat)
}
