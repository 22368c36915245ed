/*
 * Lets the Android ViewModelProvider build a MixChannelsViewModel around the given XmppManager.
 */
package org.zentadex.talk24.ui.mix

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.XmppManager

class MixChannelsViewModelFactory(
    private val xmppManager: XmppManager,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Every request is answered with a MixChannelsViewModel cast to T.
        return MixChannelsViewModel(xmppManager) as T
    }
}
