/*
 * Parses a bare JID string and grants that user owner affiliation in the room.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.impl.JidCreate

internal fun grantOwnership(chat: MultiUserChat, bareJid: String) {
    chat.grantOwnership(JidCreate.from(bareJid))
}
