/*
 * Adapts a bare room JID to onViewOccupants, which accepts only a DiscoveredRoom; a new one is
 * built at every invoke and never shared between calls.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.util.toUsername

/** Shows the room's occupants
 *  (`{ onViewOccupants(DiscoveredRoom(roomJid, toUsername(roomJid))) }`). */
internal class ViewRoomOccupantsAction(
    private val onViewOccupants: (room: DiscoveredRoom) -> Unit,
    private val roomJid: String,
) : () -> Unit {
    override fun invoke() {
        onViewOccupants(DiscoveredRoom(roomJid = roomJid, roomName = toUsername(roomJid)))
    }
}
