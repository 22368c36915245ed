/*
 * Binds a single room to the occupants callback so it works as a no-argument click handler.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom

internal class ViewOccupantsClick(
    private val onViewOccupants: (DiscoveredRoom) -> Unit,
    private val room: DiscoveredRoom,
) : () -> Unit {
    override fun invoke() {
        onViewOccupants(room)
    }
}
