/*
 * Binds ChatViewModel.clearRoomAudioStageSeat to the given receiver as an (Int) -> Unit function
 * value.
 */
package org.zentadex.talk24.ui.room.components

import kotlin.jvm.internal.FunctionReferenceImpl

import org.zentadex.talk24.ui.chat.ChatViewModel

private class ClearRoomAudioStageSeatReference(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, ChatViewModel::class.java, "clearRoomAudioStageSeat", "clearRoomAudioStageSeat(I)V", 0), (Int) -> Unit {
    /**
     * Throws ClassCastException if the receiver is not a ChatViewModel.
     */
    override fun invoke(p1: Int) {
        (receiver as ChatViewModel).clearRoomAudioStageSeat(p1)
    }
}
