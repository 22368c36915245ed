/*
 * Click handler for the ban-device menu entry that hides the visitor menu and then passes the
 * visitor to the callback.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.MutableState

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

internal class RecentVisitorBanDeviceAction(
    private val onBanDevice: (RecentRoomVisitorUi) -> Unit,
    private val visitor: RecentRoomVisitorUi,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu flag is cleared first, so the menu is already closed even if the callback
        // throws.
        showMenu.value = false
        onBanDevice(visitor)
    }
}
