package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread

internal class MissedCallCallbackAction(
    private val onStartVoiceCall: (String) -> Unit,
    private val chat: OpenChatThread
) : () -> Unit {
    /**
     * Calls back the peer of the missed call, not the raw thread JID with a resource.
     */
    override fun invoke() = onStartVoiceCall(chat.missedVoiceCallPeerForChip())
}
