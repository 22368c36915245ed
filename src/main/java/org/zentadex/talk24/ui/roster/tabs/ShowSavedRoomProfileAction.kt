package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.util.toUsername

/** Shows the saved room's profile, falling back to the JID's local part when it has no name. */
internal class ShowSavedRoomProfileAction(
    private val onRoomProfile: (roomJid: String, roomName: String) -> Unit,
    private val room: SavedRoom,
) : () -> Unit {
    override fun invoke() {
        // Only null triggers the toUsername fallback; an empty non-null roomName passes through
        // unchanged.
        onRoomProfile(room.roomJid, room.roomName ?: toUsername(room.roomJid))
    }
}
