/*
 * Hands the captured discovered room itself to onViewOccupants, whereas the saved and JID-only
 * variants each build a new DiscoveredRoom.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom

/** Shows the discovered room's occupants (`{ onViewOccupants(room) }`). */
internal class ViewDiscoveredRoomOccupantsAction(
    private val onViewOccupants: (room: DiscoveredRoom) -> Unit,
    private val room: DiscoveredRoom,
) : () -> Unit {
    override fun invoke() {
        onViewOccupants(room)
    }
}
