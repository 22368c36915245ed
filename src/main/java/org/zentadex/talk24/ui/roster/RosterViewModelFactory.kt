/*
 * Lets ViewModelProvider build a RosterViewModel around the given XmppManager, which the default
 * factory cannot pass to the constructor.
 */
package org.zentadex.talk24.ui.roster

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager

class RosterViewModelFactory(private val xmppManager: XmppManager) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(RosterViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return RosterViewModel(xmppManager) as T
        }
        // Reached for any requested class that RosterViewModel cannot be assigned to.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
