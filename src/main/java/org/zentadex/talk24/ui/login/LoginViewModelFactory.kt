/*
 * Builds LoginViewModel with the supplied XmppManager and AppSettingsRepository when
 * ViewModelProvider asks for it. Any other requested class is rejected.
 */
package org.zentadex.talk24.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager

class LoginViewModelFactory(
    private val xmppManager: XmppManager,
    private val settingsRepository: AppSettingsRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also matches when a supertype of LoginViewModel is requested.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            // The cast cannot fail, because the check above confirms that T accepts a
            // LoginViewModel.
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(xmppManager, settingsRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
