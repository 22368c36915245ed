package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.EntityJid

/**
 * Nulls become empty strings. The inviter loses its resource, and the message is passed on as its
 * XML text.
 */
private suspend fun handleMucInvitation(handler: XmppMucHandler, room: MultiUserChat?, inviter: EntityJid?, reason: String?, message: Message?) {
    val roomText = room?.toString().orEmpty()
    val inviterText = inviter?.asBareJid()?.toString().orEmpty()
    val reasonText = reason.orEmpty()
    val messageText = message?.toXML()?.toString().orEmpty()
    handler.handleIncomingRoomInvitation(roomText, inviterText, reasonText, messageText)
}
