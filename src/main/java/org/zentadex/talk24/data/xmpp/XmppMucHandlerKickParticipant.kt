/*
 * Kicks the occupant with this nickname, giving the app's moderation reason string when no reason
 * is passed.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.R

internal fun XmppMucHandler.kickParticipant(chat: MultiUserChat, nickname: String, reason: String?) {
    chat.kickParticipant(Resourcepart.from(nickname), reason ?: context.getString(R.string.moderation_reason))
}
