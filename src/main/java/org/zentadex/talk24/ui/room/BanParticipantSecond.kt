/*
 * Forwards a String participant to ChatViewModel.banParticipant, with a body identical to
 * BanParticipant's.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.ui.chat.ChatViewModel

private class BanParticipantSecond(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(participant: String) {
        viewModel.banParticipant(participant)
    }
}
