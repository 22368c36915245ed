/*
 * Maps each upstream RoomDirectory to a private-chat title via roomPrivateChatDisplayTitle,
 * emitting exactly one string per directory.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.domain.chat.roomPrivateChatDisplayTitle
import org.zentadex.talk24.model.RoomDirectory

internal class PrivateChatTitleCollector(
    private val collector: FlowCollector<String>,
    private val model: ChatViewModel,
) : FlowCollector<RoomDirectory> {
    override suspend fun emit(value: RoomDirectory) {
        // contactJid is read from the model on every emission, not captured when the collector is
        // built.
        collector.emit(roomPrivateChatDisplayTitle(model.contactJid, value))
    }
}
