/*
 * Polls the room audio stage while in a joined group chat with the stage enabled; changing any key
 * restarts or stops the loop.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.ui.chat.ChatViewModel

@Composable
internal fun RoomAudioStageRealtimeRefreshEffect(
    viewModel: ChatViewModel,
    isGroupChat: Boolean,
    isJoined: Boolean,
    roomAudioStage: RoomAudioStageUi,
) {
    LaunchedEffect(isGroupChat, isJoined, roomAudioStage.enabled) {
        if (!isGroupChat || !isJoined || !roomAudioStage.enabled) return@LaunchedEffect
        while (true) {
            viewModel.refreshRoomAudioStage()
            // The delay is 8 s when live and 20 s otherwise; live is captured when the loop
            // starts, since it is not a key.
            delay(if (roomAudioStage.live) 8_000L else 20_000L)
        }
    }
}
