/*
 * Parses a bare JID string and grants that user admin affiliation in the room.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.impl.JidCreate

internal fun grantAdmin(chat: MultiUserChat, bareJid: String) {
    chat.grantAdmin(JidCreate.from(bareJid))
}
