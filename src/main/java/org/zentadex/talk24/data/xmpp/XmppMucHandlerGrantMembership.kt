/*
 * Parses a bare JID string and grants that user member affiliation in the room.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.impl.JidCreate

internal fun grantMembership(chat: MultiUserChat, bareJid: String) {
    chat.grantMembership(JidCreate.from(bareJid))
}
