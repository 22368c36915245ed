package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.EntityFullJid
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.util.XmppExtensions

private suspend fun recordJoin(p: EntityFullJid, handler: XmppMucHandler, normalizedRoomJid: String, muc: MultiUserChat) {
    // If the occupant lookup throws or has no real JID, senderJid falls back to the room JID with
    // the nickname.
    val occ = runCatching { muc.getOccupant(p) }.getOrNull()

    val senderJid = occ?.jid?.toString() ?: p.toString()
    val senderNick = p.resourceOrEmpty.toString()
    // Events the handler filters out are dropped before anything is written.
    if (!handler.shouldStoreRoomStatusEvent(normalizedRoomJid, "join", senderNick, senderJid)) return

    // With no authenticated user, nothing is stored because ownerJid would be missing.
    val myJid = handler.getAuthenticatedUserJid() ?: return
    // actor is the occupant's hats joined by commas, or empty if that read fails.
    handler.chatMessageDao.insertMessage(
        ChatMessage(
            ownerJid = myJid, 
            peerJid = normalizedRoomJid, 
            content = "", 
            timestamp = System.currentTimeMillis(), 
            isFromMe = false, 
            isGroupMessage = true, 
            messageType = MessageType.JOIN, 
            senderNick = senderNick, 
            senderJid = senderJid, 
            actor = runCatching { XmppExtensions.parseHats(muc.getOccupantPresence(p)).joinToString(",") }.getOrDefault("")
        ) 
    )
}
