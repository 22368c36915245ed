/*
 * Binds one room JID, fixed at construction, to a leaveRoom call made anew on every invocation.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.ui.roster.RosterViewModel

/** Leaves the room (`{ viewModel.leaveRoom(roomJid) }`). */
internal class LeaveRoomAction(
    private val viewModel: RosterViewModel,
    private val roomJid: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.leaveRoom(roomJid)
    }
}
