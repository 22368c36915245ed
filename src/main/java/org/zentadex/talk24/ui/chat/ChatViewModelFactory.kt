package org.zentadex.talk24.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.call.VoiceCallCoordinator

/** Builds the [ChatViewModel] of one conversation. */
class ChatViewModelFactory(
    private val xmppManager: XmppManager,
    private val jid: String,
    private val isGroupChat: Boolean = false,
    private val voiceCallCoordinator: VoiceCallCoordinator? = null,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel(xmppManager, jid, isGroupChat, voiceCallCoordinator) as T
}
