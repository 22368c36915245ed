/*
 * Click handler for the invite menu entry that closes the visitor menu and then hands the visitor
 * to the invite callback.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.MutableState

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

internal class RecentVisitorInviteAction(
    private val onInvite: (RecentRoomVisitorUi) -> Unit,
    private val visitor: RecentRoomVisitorUi,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The flag is cleared before the callback runs.
        showMenu.value = false
        onInvite(visitor)
    }
}
