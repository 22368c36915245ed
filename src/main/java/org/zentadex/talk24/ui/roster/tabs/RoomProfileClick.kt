package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.util.toUsername

/** Opens the room profile, falling back to the JID's local part when the room has no name. */
internal class RoomProfileClick(
    private val onRoomProfile: (String, String) -> Unit,
    private val room: DiscoveredRoom,
) : () -> Unit {
    override fun invoke() {
        // The room is captured at construction, so the callback gets the JID and name as they were
        // then.
        onRoomProfile(room.roomJid, room.roomName ?: room.roomJid.toUsername())
    }
}
