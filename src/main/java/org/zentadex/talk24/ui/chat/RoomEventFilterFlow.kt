/*
 * Wraps an upstream room entertainment event flow so each collection runs through
 * RoomEventFilterCollector, keeping only events for the view model's current room; the room JID is
 * reread for every event.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.data.RoomEntertainmentEvent

internal class RoomEventFilterFlow(
    private val upstream: Flow<RoomEntertainmentEvent>,
    private val viewModel: ChatViewModel,
) : Flow<RoomEntertainmentEvent> {
    override suspend fun collect(collector: FlowCollector<RoomEntertainmentEvent>) {
        upstream.collect(
            RoomEventFilterCollector(
                collector = collector,
                viewModel = viewModel,
            )
        )
    }
}
