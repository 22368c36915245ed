/*
 * Parses a JID string and revokes that user's membership in the given multi-user chat room.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.impl.JidCreate

internal suspend fun revokeMembership(chat: MultiUserChat, bareJid: String) {
    chat.revokeMembership(JidCreate.from(bareJid))
}
