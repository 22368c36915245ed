/*
 * Copies a saved room's JID and name into a new DiscoveredRoom for onViewOccupants; a null name
 * stays null, with no toUsername fallback here.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.SavedRoom

/** Shows the saved room's occupants
 *  (`{ onViewOccupants(DiscoveredRoom(room.roomJid, room.roomName)) }`). */
internal class ViewSavedRoomOccupantsAction(
    private val onViewOccupants: (room: DiscoveredRoom) -> Unit,
    private val room: SavedRoom,
) : () -> Unit {
    override fun invoke() {
        onViewOccupants(DiscoveredRoom(roomJid = room.roomJid, roomName = room.roomName))
    }
}
