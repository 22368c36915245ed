/*
 * Turns each room entertainment event into a view model refresh of that activity's realtime state,
 * passing along whether the event is a result.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

import org.zentadex.talk24.data.RoomEntertainmentEvent

internal class ActivityRefreshCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<RoomEntertainmentEvent> {
    override suspend fun emit(event: RoomEntertainmentEvent) {
        viewModel.refreshRoomEntertainmentRealtimeState(event.activityId, event.isResult)
    }
}
