/*
 * Publishes incoming chat messages to the view model's active entry state, skipping any whose
 * body-plus-sender hash matches the last one stored.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveEntryMessageCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<org.zentadex.talk24.model.ChatMessage> {
    override suspend fun emit(message: org.zentadex.talk24.model.ChatMessage) {
        // Only publish the entry message when its body/sender combination changed
        val h = message.body.hashCode() + (message.senderNickname?.hashCode() ?: 0)
        if (h != viewModel.lastEntryMessageHash) {
            viewModel.lastEntryMessageHash = h
            viewModel._activeEntryMessage.value = message
        }
    }
}
