/*
 * Revokes voice from the occupant with this nickname, so they become a visitor in the room.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.parts.Resourcepart

internal fun muteParticipant(chat: MultiUserChat, nickname: String) {
    chat.revokeVoice(Resourcepart.from(nickname))
}
