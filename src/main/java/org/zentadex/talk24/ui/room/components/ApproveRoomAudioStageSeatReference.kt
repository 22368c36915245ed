/*
 * Wraps ChatViewModel.approveRoomAudioStageSeat as an (Int, String) -> Unit value bound to the
 * given receiver.
 */
package org.zentadex.talk24.ui.room.components

import kotlin.jvm.internal.FunctionReferenceImpl

import org.zentadex.talk24.ui.chat.ChatViewModel

private class ApproveRoomAudioStageSeatReference(
    receiver: Any
) : FunctionReferenceImpl(2, receiver, ChatViewModel::class.java, "approveRoomAudioStageSeat", "approveRoomAudioStageSeat(ILjava/lang/String;)V", 0), (Int, String) -> Unit {
    /**
     * Throws ClassCastException if the receiver is not a ChatViewModel.
     */
    override fun invoke(p1: Int, p2: String) {
        (receiver as ChatViewModel).approveRoomAudioStageSeat(p1, p2)
    }
}
