/*
 * Binds ChatViewModel.requestRoomAudioStageSeat to the given receiver as an (Int) -> Unit function
 * value.
 */
package org.zentadex.talk24.ui.room.components

import kotlin.jvm.internal.FunctionReferenceImpl

import org.zentadex.talk24.ui.chat.ChatViewModel

private class RequestRoomAudioStageSeatReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "requestRoomAudioStageSeat", "requestRoomAudioStageSeat(I)V", 0), (Int) -> Unit {
    /**
     * Throws ClassCastException if the receiver is not a ChatViewModel.
     */
    override fun invoke(p1: Int) {
        (receiver as ChatViewModel).requestRoomAudioStageSeat(p1)
    }
}
