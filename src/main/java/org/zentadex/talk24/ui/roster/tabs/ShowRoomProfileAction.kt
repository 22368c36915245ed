package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.util.toUsername

/** Shows the room profile, named after the JID's local part
 *  (`{ onRoomProfile(roomJid, toUsername(roomJid)) }`). */
internal class ShowRoomProfileAction(
    private val onRoomProfile: (roomJid: String, roomName: String) -> Unit,
    private val roomJid: String,
) : () -> Unit {
    override fun invoke() {
        // The name always comes from toUsername(roomJid), because no stored room name exists here.
        onRoomProfile(roomJid, toUsername(roomJid))
    }
}
