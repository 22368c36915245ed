/*
 * Lets the lifecycle provider build a RoomAuditViewModel for one room and XmppManager, ignoring
 * the requested class and casting unchecked.
 */
package org.zentadex.talk24.ui.room

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager

class RoomAuditViewModelFactory(private val xmppManager: XmppManager, private val roomJid: String) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = RoomAuditViewModel(xmppManager, roomJid) as T
}
