/*
 * Passes a chat message downstream only when its contact JID equals the view model's full contact
 * JID, ignoring case; unlike the room filters, no resource is stripped.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ContactMessageFilterCollector(
    private val collector: FlowCollector<org.zentadex.talk24.model.ChatMessage>,
    private val viewModel: ChatViewModel,
) : FlowCollector<org.zentadex.talk24.model.ChatMessage> {
    override suspend fun emit(message: org.zentadex.talk24.model.ChatMessage) {
        if (message.contactJid.equals(viewModel.contactJid, ignoreCase = true)) {
            collector.emit(message)
        }
    }
}
