/*
 * Adapts ChatViewModel.kickParticipant into a function value that takes the participant as a
 * String.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.ui.chat.ChatViewModel

private class KickParticipant(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(participant: String) {
        viewModel.kickParticipant(participant)
    }
}
