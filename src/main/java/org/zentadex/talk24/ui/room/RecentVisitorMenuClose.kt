/*
 * Click handler that hides the recent visitor menu by clearing its shared flag.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.MutableState

private class RecentVisitorMenuClose(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
