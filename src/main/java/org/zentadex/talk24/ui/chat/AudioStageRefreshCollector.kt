/*
 * Triggers a room audio stage refresh on every emitted string, ignoring the string's content.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class AudioStageRefreshCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel.refreshRoomAudioStage()
    }
}
