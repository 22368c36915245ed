/*
 * Binds a discovered room to a saveRoom call that passes its JID and its nullable name, where
 * SaveRoomAction always passes null.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.ui.roster.RosterViewModel

/** Saves the discovered room
 *  (`{ viewModel.saveRoom(room.roomJid, room.roomName) }`). */
internal class SaveDiscoveredRoomAction(
    private val viewModel: RosterViewModel,
    private val room: DiscoveredRoom,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveRoom(room.roomJid, room.roomName)
    }
}
