package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.EntityFullJid
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageType

private suspend fun recordLeave(p: EntityFullJid, handler: XmppMucHandler, normalizedRoomJid: String, muc: MultiUserChat) {
    // If the occupant lookup throws or has no real JID, senderJid falls back to the room JID with
    // the nickname.
    val occ = runCatching { muc.getOccupant(p) }.getOrNull()

    val senderJid = occ?.jid?.toString() ?: p.toString()
    val senderNick = p.resourceOrEmpty.toString()
    // Filtered events are dropped before anything is written.
    if (!handler.shouldStoreRoomStatusEvent(normalizedRoomJid, "leave", senderNick, senderJid)) return

    // With no authenticated user, nothing is stored.
    val myJid = handler.getAuthenticatedUserJid() ?: return
    handler.chatMessageDao.insertMessage(
        ChatMessage(
            ownerJid = myJid, 
            peerJid = normalizedRoomJid, 
            content = "", 
            timestamp = System.currentTimeMillis(), 
            isFromMe = false, 
            isGroupMessage = true, 
            messageType = MessageType.LEAVE, 
            senderNick = senderNick, 
            senderJid = senderJid
        ) 
    )
}
