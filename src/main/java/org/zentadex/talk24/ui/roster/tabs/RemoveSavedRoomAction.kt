/*
 * Binds a saved room, fixed at construction, to a removeSavedRoom call that passes only its
 * roomJid, so roomName is ignored.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.ui.roster.RosterViewModel

/** Removes the saved room (`{ viewModel.removeSavedRoom(room.roomJid) }`). */
internal class RemoveSavedRoomAction(
    private val viewModel: RosterViewModel,
    private val room: SavedRoom,
) : () -> Unit {
    override fun invoke() {
        viewModel.removeSavedRoom(room.roomJid)
    }
}
