/*
 * Unbans by revoking membership, which sets the JID's room affiliation to none and so clears an
 * outcast entry.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.impl.JidCreate

internal suspend fun unbanParticipant(chat: MultiUserChat, bareJid: String) {
    chat.revokeMembership(JidCreate.from(bareJid))
}
