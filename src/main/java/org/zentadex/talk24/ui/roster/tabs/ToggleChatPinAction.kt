/*
 * Toggles the chat's pin through the view model, passing only the contact address, so the group
 * flag plays no part.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel

internal class ToggleChatPinAction(
    private val viewModel: RosterViewModel,
    private val chat: OpenChatThread
) : () -> Unit {
    override fun invoke() = viewModel.toggleChatPin(chat.contactJid)
}
