/*
 * Periodically asks the chat view model to refresh room entertainment, poll and game state, with
 * one composable effect per feature. Each loop is cancelled and restarted when its keys change or
 * it leaves composition, and does nothing outside a joined group chat.
 */
package org.zentadex.talk24.ui.entertainment.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.ui.chat.ChatViewModel

@Composable
fun RoomEntertainmentRealtimeRefreshEffect(
    viewModel: ChatViewModel,
    isGroupChat: Boolean,
    isJoined: Boolean,
    hasLiveEntertainment: Boolean,
) {
    LaunchedEffect(isGroupChat, isJoined, hasLiveEntertainment) {
        if (!isGroupChat || !isJoined) return@LaunchedEffect
        while (true) {
            viewModel.refreshRoomEntertainmentRealtimeState()
            // The interval comes from the value captured at launch; a change of
            // hasLiveEntertainment relaunches the loop, so for example 10 s becomes 1.2 s.
            delay(if (hasLiveEntertainment) 1_200L else 10_000L)
        }
    }
}

@Composable
fun RoomPollRealtimeRefreshEffect(
    viewModel: ChatViewModel,
    isGroupChat: Boolean,
    isJoined: Boolean,
    roomPollAvailable: Boolean,
    activeRoomPoll: RoomPollUi,
) {
    LaunchedEffect(isGroupChat, isJoined, roomPollAvailable, activeRoomPoll.pollId) {
        if (!isGroupChat || !isJoined || !roomPollAvailable) return@LaunchedEffect
        while (true) {
            viewModel.refreshActiveRoomPoll()
            // Only pollId is a key, so this reads active as it was when the loop started.
            delay(if (activeRoomPoll.active) 6_000L else 15_000L)
        }
    }
}

@Composable
fun RoomTicTacToeRealtimeRefreshEffect(
    viewModel: ChatViewModel,
    isGroupChat: Boolean,
    isJoined: Boolean,
    roomGameAvailable: Boolean,
    activeRoomGames: List<RoomGameUi>,
) {
    LaunchedEffect(isGroupChat, isJoined, roomGameAvailable, activeRoomGames.firstOrNull()?.gameId) {
        if (!isGroupChat || !isJoined || !roomGameAvailable) return@LaunchedEffect
        while (true) {
            viewModel.refreshActiveRoomGames()
            // The effect is keyed on the first game's id only, so this checks the list captured
            // when the loop started.
            val delayMs = if (activeRoomGames.any { it.active }) 2_500L else 12_000L
            delay(delayMs)
        }
    }
}
