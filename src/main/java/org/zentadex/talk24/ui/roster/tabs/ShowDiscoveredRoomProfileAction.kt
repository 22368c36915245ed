package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.util.toUsername

/** Shows the discovered room's profile, falling back to the JID's local part when it has no
 *  name. */
internal class ShowDiscoveredRoomProfileAction(
    private val onRoomProfile: (roomJid: String, roomName: String) -> Unit,
    private val room: DiscoveredRoom,
) : () -> Unit {
    override fun invoke() {
        // Only a null roomName falls back to toUsername; an empty string is passed unchanged.
        onRoomProfile(room.roomJid, room.roomName ?: toUsername(room.roomJid))
    }
}
