/*
 * Wraps an upstream chat message flow so each collection goes through
 * ContactMessageFilterCollector; the view model's contact JID is read for every message, not when
 * the flow is built.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactMessageFilterFlow(
    private val upstream: Flow<org.zentadex.talk24.model.ChatMessage>,
    private val viewModel: ChatViewModel,
) : Flow<org.zentadex.talk24.model.ChatMessage> {
    override suspend fun collect(collector: FlowCollector<org.zentadex.talk24.model.ChatMessage>) {
        upstream.collect(
            ContactMessageFilterCollector(collector = collector, viewModel = viewModel)
        )
    }
}
