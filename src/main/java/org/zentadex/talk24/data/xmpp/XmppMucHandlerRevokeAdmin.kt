/*
 * Parses the string as a bare entity JID, then revokes that user's admin affiliation in the room.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.EntityJid
import org.jxmpp.jid.impl.JidCreate

internal suspend fun revokeAdmin(chat: MultiUserChat, bareJid: String) {
    val entityJid: EntityJid = JidCreate.entityBareFrom(bareJid)
    chat.revokeAdmin(entityJid)
}
