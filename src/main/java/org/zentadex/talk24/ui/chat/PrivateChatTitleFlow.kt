/*
 * Adapts a RoomDirectory flow into a title flow, so private-chat titles update whenever the
 * directory emits.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.model.RoomDirectory

internal class PrivateChatTitleFlow(
    private val flow: Flow<RoomDirectory>,
    private val model: ChatViewModel,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // Each collect subscribes upstream and routes its values through a new
        // PrivateChatTitleCollector.
        flow.collect(PrivateChatTitleCollector(collector, model))
    }
}
