/*
 * Renames the user in a room on the server, then saves the new nickname locally and reloads the
 * occupants.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.model.JoinedRoom

internal suspend fun XmppMucHandler.changeNickname(chat: MultiUserChat, roomJid: String, newNickname: String) {
    chat.changeNickname(Resourcepart.from(newNickname))
    // The server-side rename has already happened when this throws.
    val userJid = getAuthenticatedUserJid() ?: throw IllegalStateException("No authenticated user")
    joinedRoomDao.insertRoom(JoinedRoom(roomJid, userJid, newNickname))
    refreshOccupants(roomJid)
}
