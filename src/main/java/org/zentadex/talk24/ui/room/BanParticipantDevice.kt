/*
 * Adapts ChatViewModel.banParticipantDevice into a function value taking a RoomParticipant, so it
 * can be passed as a callback.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.chat.ChatViewModel

private class BanParticipantDevice(
    private val viewModel: ChatViewModel
) : (RoomParticipant) -> Unit {
    override fun invoke(participant: RoomParticipant) {
        viewModel.banParticipantDevice(participant)
    }
}
