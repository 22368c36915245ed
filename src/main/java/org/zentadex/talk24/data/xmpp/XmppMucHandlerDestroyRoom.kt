/*
 * Destroys the room on the server with no alternate room, then leaves it.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat

internal suspend fun XmppMucHandler.destroyRoom(chat: MultiUserChat, reason: String, roomJid: String) {
    chat.destroy(reason, null)
    leaveRoom(roomJid)
}
