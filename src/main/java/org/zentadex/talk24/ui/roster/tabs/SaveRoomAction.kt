package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.ui.roster.RosterViewModel

/** Saves the room without a name (`{ viewModel.saveRoom(roomJid, null) }`). */
internal class SaveRoomAction(
    private val viewModel: RosterViewModel,
    private val roomJid: String,
) : () -> Unit {
    override fun invoke() {
        // Passes a null name, unlike the discovered-room saves, which pass room.roomName.
        viewModel.saveRoom(roomJid, null)
    }
}
