/*
 * Bans a room participant by bare JID through XmppManager.
 */
package org.zentadex.talk24.ui.room.components

import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.RoomParticipant

suspend fun banParticipant(
    manager: XmppManager,
    roomJid: String,
    participant: RoomParticipant
) {
    // A participant without a bare JID is skipped with no call made.
    val bareJid = participant.bareJid ?: return
    manager.banParticipant(roomJid, bareJid)
}
