/*
 * Builds SettingsViewModel from the settings repository and XMPP manager passed to the factory.
 */
package org.zentadex.talk24.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager

class SettingsViewModelFactory(
    private val settingsRepository: AppSettingsRepository,
    private val xmppManager: XmppManager
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for any supertype of SettingsViewModel; any
        // other class throws IllegalArgumentException.
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java)) {
            return SettingsViewModel(settingsRepository, xmppManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
