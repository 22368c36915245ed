/*
 * Stores one voice-call event as a CALL_EVENT chat message. Any final status first clears earlier
 * stored events for that call. A stanza ID already stored for the owner stops the insert.
 */
package org.zentadex.talk24.data

import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType

internal class RecordVoiceCallEventAction(private val finalStatus: String, private val manager: XmppManager, private val owner: String, private val peer: String, private val callId: String, private val stanzaId: String, private val body: String, private val timestamp: Long, private val direction: String) {
    suspend operator fun invoke() {
        val dao = manager.chatMessageDao
        // Only non-pending statuses clear earlier rows, so pending events add up while a final
        // event replaces what was stored for this owner, peer and callId.
        if (finalStatus != "pending") dao.deleteVoiceCallEventsForCall(owner, peer, callId)
        // A duplicate delivery with a known stanza ID leaves the table as it is.
        if (dao.getMessageByStanzaId(stanzaId, owner) != null) return
        dao.insertMessage(
            ChatMessage(
                ownerJid = owner,
                contactJid = peer,
                body = body,
                timestamp = timestamp,
                isSentByMe = direction == "outgoing",
                status = MessageStatus.RECEIVED,
                stanzaId = stanzaId, type = MessageType.CALL_EVENT
            )
        )
    }
}
