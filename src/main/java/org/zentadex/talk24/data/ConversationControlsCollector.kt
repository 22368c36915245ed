/*
 * Receives each map of per-conversation controls from a flow and stores it as the manager's
 * current conversation-control state.
 */
package org.zentadex.talk24.data

import org.zentadex.talk24.model.ConversationControl

internal class ConversationControlsCollector(
    private val manager: XmppManager
) : kotlinx.coroutines.flow.FlowCollector<Map<String, ConversationControl>> {
    override suspend fun emit(value: Map<String, ConversationControl>) {
        manager._conversationControls.value = value
    }
}
