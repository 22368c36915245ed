/*
 * Click handler that opens the recent visitor menu by setting its shared flag to true.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.MutableState

private class RecentVisitorMenuOpen(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = true
    }
}
