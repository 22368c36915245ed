/*
 * Makes the same deleteChat call as DeleteChatAction, passing the chat's contact address and group
 * flag to the view model.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel

internal class DeleteChatConfirmAction(
    private val viewModel: RosterViewModel,
    private val chat: OpenChatThread
) : () -> Unit {
    override fun invoke() = viewModel.deleteChat(chat.contactJid, chat.isGroupChat)
}
