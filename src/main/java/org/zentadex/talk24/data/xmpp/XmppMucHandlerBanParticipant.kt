/*
 * Bans a bare JID from the room, giving the app's moderation reason string when no reason is
 * passed.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.R

internal fun XmppMucHandler.banParticipant(chat: MultiUserChat, bareJid: String, reason: String?) {
    val jid = JidCreate.from(bareJid)
    chat.banUser(jid, reason ?: context.getString(R.string.moderation_reason))
}
