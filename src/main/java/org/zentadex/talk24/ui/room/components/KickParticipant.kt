/*
 * Kicks a participant from the room by nickname, not bare JID, through XmppManager's suspending
 * call.
 */
package org.zentadex.talk24.ui.room.components

import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RoomParticipant

suspend fun kickParticipant(
    manager: XmppManager,
    roomJid: String,
    participant: RoomParticipant
) {
    val nicknameTarget = participant.nickname
    manager.kickParticipant(roomJid, nicknameTarget)
}
