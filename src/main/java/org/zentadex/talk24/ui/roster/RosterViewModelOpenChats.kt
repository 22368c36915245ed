package org.zentadex.talk24.ui.roster

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.call.parseCallEventSummary

/**
 * True when the thread's last message is an incoming voice call that was missed, not answered or
 * declined; the open chats list then offers a call back instead of opening the chat.
 */
internal fun RosterViewModel.isMissedCallChipShowing(chat: OpenChatThread): Boolean {
    if (chat.lastMessageType != MessageType.CALL_EVENT) return false
    val summary = parseCallEventSummary(chat.lastMessage)
    return summary.direction == "incoming" &&
        (summary.status == "missed" || summary.status == "no_answer" || summary.status == "declined")
}

/**
 * Fetches the archived history (MAM) of a direct chat or room up to the stored message
 * centerMessageId, so the messages before it are in the local store when the chat opens there.
 * With neither jid given nothing is fetched.
 */
internal fun RosterViewModel.requestChatHistoryAroundMessage(
    centerMessageId: Long,
    fromUserJid: String?,
    roomJid: String?,
) {
    val jid = roomJid ?: fromUserJid ?: return
    viewModelScope.launch {
        val center = runCatching {
            xmppManager.chatMessageDao.getMessageById(centerMessageId, xmppManager.ownerJid)
        }.getOrNull()
        xmppManager.fetchMamHistory(jid, roomJid != null, center?.stanzaId)
    }
}
