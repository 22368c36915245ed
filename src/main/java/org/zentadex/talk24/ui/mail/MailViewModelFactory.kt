package org.zentadex.talk24.ui.mail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager

class MailViewModelFactory(
    private val settingsRepository: AppSettingsRepository,
    private val xmppManager: XmppManager,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(MailViewModel::class.java)) {
            return MailViewModel(settingsRepository, xmppManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
