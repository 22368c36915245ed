/*
 * Hands ViewModelProvider a new StoreViewModel built on the given XmppManager; the requested class
 * is never checked, so callers must request StoreViewModel.
 */
package org.zentadex.talk24.ui.store

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager

class StoreViewModelFactory(private val xmppManager: XmppManager) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = StoreViewModel(xmppManager) as T
}
