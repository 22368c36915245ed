/*
 * Supplies AdminRolesViewModel to ViewModelProvider with the given XmppManager, and casts it to
 * whatever class was requested.
 */
package org.zentadex.talk24.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager

class AdminRolesViewModelFactory(
    private val xmppManager: XmppManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return AdminRolesViewModel(xmppManager) as T
    }
}
