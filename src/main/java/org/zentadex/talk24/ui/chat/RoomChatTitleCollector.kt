/*
 * Maps each upstream RoomDirectory to a room-chat title via roomChatDisplayTitle, emitting exactly
 * one string per directory.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.domain.chat.roomChatDisplayTitle
import org.zentadex.talk24.model.RoomDirectory

internal class RoomChatTitleCollector(
    private val collector: FlowCollector<String>,
    private val model: ChatViewModel,
) : FlowCollector<RoomDirectory> {
    override suspend fun emit(value: RoomDirectory) {
        // contactJid is read from the model on each emission, so later changes on the model are
        // reflected.
        collector.emit(roomChatDisplayTitle(model.contactJid, value))
    }
}
