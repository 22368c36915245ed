/*
 * Passes a room entertainment event downstream only when its room JID equals, ignoring case, the
 * view model's contact JID cut at the first slash.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.data.RoomEntertainmentEvent

internal class RoomEventFilterCollector(
    private val collector: FlowCollector<RoomEntertainmentEvent>,
    private val viewModel: ChatViewModel,
) : FlowCollector<RoomEntertainmentEvent> {
    override suspend fun emit(event: RoomEntertainmentEvent) {
        if (event.roomJid.equals(viewModel.contactJid.substringBefore("/"), ignoreCase = true)) {
            collector.emit(event)
        }
    }
}
