/*
 * Holds the login and registration form state for a Compose screen and passes user actions on to
 * XmppManager and AppSettingsRepository. When it is created, it fills the credential fields from
 * the last saved settings. Login first saves the credentials with auto-login on, then connects
 * using the saved host and port. Registration checks gender, birth date, interests, a minimum age
 * of 16 and terms acceptance on the device before calling the server. It then logs in, waits up to
 * 15 seconds for authentication and sends the profile by ad hoc command. Errors reach the UI
 * through XmppManager's global error.
 */
package org.zentadex.talk24.ui.login

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.Calendar
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.ProfileInterests
import org.zentadex.talk24.util.toUsername

class LoginViewModel(
    private val xmppManager: XmppManager,
    private val settingsRepository: AppSettingsRepository
) : ViewModel() {

    /**
     * These fields are Compose state, so edits recompose the UI. The init block overwrites them
     * once settings load, so text typed before that point is replaced.
     */
    var jid by mutableStateOf("")
    var password by mutableStateOf("")
    
    // UI-Hilfsvariablen für Registrierung
    var isRegistering by mutableStateOf(false)
    /**
     * Set only after the server accepts a registration, and reset by clearRegistrationState.
     */
    var registrationSuccess by mutableStateOf(false)
    var registrationGender by mutableStateOf("")
    /**
     * The birth fields stay as text. register parses them with toIntOrNull, so empty or
     * non-numeric input fails validation.
     */
    var registrationBirthDay by mutableStateOf("")
    var registrationBirthMonth by mutableStateOf("")
    var registrationBirthYear by mutableStateOf("")
    var registrationInterests by mutableStateOf<List<String>>(emptyList())
    var registrationTermsAccepted by mutableStateOf(false)
    var registrationRecoveryEmail by mutableStateOf("")

    /**
     * The flow stays shared for 5 seconds after the last collector leaves. Until the first
     * emission, value is the default AppSettings(), so toggleLanguage and register may read
     * defaults.
     */
    val appSettings: StateFlow<org.zentadex.talk24.data.AppSettings> = settingsRepository.settingsFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = AppSettings()
    )

    val connectionState = xmppManager.connectionState
    val globalError = xmppManager.globalError

    init {
        viewModelScope.launch {
            // Reads one snapshot only, so later settings changes do not refill the fields.
            val settings = settingsRepository.settingsFlow.first()
            jid = settings.lastUsername
            password = settings.lastPassword
        }
    }

    fun login() {
        viewModelScope.launch {
            // Reads settings fresh instead of appSettings.value, so host and port are current even
            // when nothing collects the StateFlow.
            val currentSettings = settingsRepository.settingsFlow.first()
            // Completes before connect, so the stored credentials and the autoLogin flag are
            // written before the connection attempt.
            settingsRepository.updateSettings(
                currentSettings.copy(
                    autoLogin = true,
                    lastUsername = jid.trim(),
                    lastPassword = password,
                    loginEnabled = true
                )
            )

            xmppManager.connect(
                jid,
                password,
                currentSettings.host,
                currentSettings.port,
                true
            )
        }
    }

    /**
     * Unlike disconnect, this also empties the stored credentials and turns off auto-login in the
     * repository.
     */
    fun switchAccount() {
        viewModelScope.launch {
            xmppManager.disconnect()
            settingsRepository.updateLoginCredentials("", "")
            settingsRepository.setAutoLogin(false)
            jid = ""
            password = ""
        }
    }

    /**
     * Clears only the fields in memory. The stored credentials and the autoLogin flag are kept.
     */
    fun disconnect() {
        xmppManager.disconnect()
        jid = ""
        password = ""
    }

    fun toggleLanguage() {
        val current = appSettings.value.uiLanguage
        // Cycles ar to de to en to ar. Any other code, for example "fr", also goes to "ar".
        val next = when (current) {
            "ar" -> "de"
            "de" -> "en"
            else -> "ar"
        }
        setLanguage(next)
    }

    fun setLanguage(languageCode: String) {
        viewModelScope.launch {
            settingsRepository.updateLanguage(languageCode)
        }
    }

    fun register() {
        // Blank input returns quietly, without setting an error.
        if (jid.isBlank() || password.isBlank()) return
        val interests = ProfileInterests.normalize(registrationInterests)
        val day = registrationBirthDay.toIntOrNull()
        val month = registrationBirthMonth.toIntOrNull()
        val year = registrationBirthYear.toIntOrNull()
        // The interests check runs on the normalized list. Gender "male", day "5", month "13",
        // year "2000" passes here, but isAtLeast16 rejects month 13, so the minimum age error is
        // shown.
        if (registrationGender !in setOf("male", "female") || day == null || month == null || year == null || interests.isEmpty()) {
            xmppManager.setUserVisibleGlobalError(xmppManager.appString(org.zentadex.talk24.R.string.error_profile_required))
            return
        }
        if (!isAtLeast16(year, month, day)) {
            xmppManager.setUserVisibleGlobalError(xmppManager.appString(org.zentadex.talk24.R.string.error_min_age_16))
            return
        }
        if (!registrationTermsAccepted) {
            xmppManager.setUserVisibleGlobalError(xmppManager.appString(org.zentadex.talk24.R.string.error_terms_required))
            return
        }

        // All checks above run synchronously; only the server work runs in the coroutine.
        // isRegistering goes back to false in finally, even on an exception.
        viewModelScope.launch {
            isRegistering = true
            try {
                val username = jid.toUsername()
                val success = xmppManager.registerAccount(
                    username,
                    password,
                    registrationGender,
                    day,
                    month,
                    year,
                    interests,
                    appSettings.value.uiLanguage,
                    registrationRecoveryEmail
                )
                if (success) {
                    registrationSuccess = true
                    // login launches its own coroutine and returns at once, so the wait below is
                    // what holds this coroutine until authentication.
                    login()
                    // On timeout this yields null, and the profile command below is still tried.
                    withTimeoutOrNull(15000) {
                        connectionState.first { it is XmppManager.ConnectionState.Authenticated }
                    }
                    // Any failure of the profile command is swallowed, so registrationSuccess
                    // stays true.
                    runCatching {
                        val settings = settingsRepository.settingsFlow.first()
                        xmppManager.executeAdHocCommand(
                            settings.host,
                            "talk24-anon/profile-set",
                            mapOf(
                                "gender" to listOf(registrationGender),
                                "birth_year" to listOf(registrationBirthYear),
                                "birth_month" to listOf(registrationBirthMonth),
                                "birth_day" to listOf(registrationBirthDay),
                                "language" to listOf(settings.uiLanguage),
                                "interests" to interests,
                                "recovery_email" to listOf(registrationRecoveryEmail.trim())
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // The exception message is preferred; userSafeError is used only when the message
                // is null.
                xmppManager.setUserVisibleGlobalError(e.message ?: xmppManager.userSafeError(e))
            } finally {
                isRegistering = false
            }
        }
    }

    /**
     * Also clears the forgot-password message and the global error, so the screen starts clean.
     */
    fun clearRegistrationState() {
        registrationSuccess = false
        forgotPasswordMessage = null
        xmppManager.clearGlobalError()
    }

    /**
     * Only forgotPassword and clearRegistrationState write this, because of the private setter.
     */
    var forgotPasswordMessage by mutableStateOf<String?>(null)
        private set

    /**
     * The default takes jid as it is at call time. If toUsername gives a blank result, an error is
     * shown and no request is sent.
     */
    fun forgotPassword(usernameOrJid: String = jid) {
        val username = usernameOrJid.toUsername()
        if (username.isBlank()) {
            xmppManager.setUserVisibleGlobalError(xmppManager.appString(org.zentadex.talk24.R.string.error_registration_invalid_username))
            return
        }
        viewModelScope.launch {
            runCatching { xmppManager.forgotPassword(username) }
                .onSuccess {
                    // Set only when xmppManager.forgotPassword returns without throwing.
                    forgotPasswordMessage = xmppManager.appString(org.zentadex.talk24.R.string.password_reset_sent)
                    xmppManager.clearGlobalError()
                }
                .onFailure { error ->
                    xmppManager.setUserVisibleGlobalError(error.message ?: xmppManager.userSafeError(error))
                }
        }
    }

    /**
     * Prüft das Mindestalter von 16 Jahren anhand von Geburtstag.
     *
     * @param month 1..12
     * @param day 1..31
     */
    private fun isAtLeast16(year: Int, month: Int, day: Int): Boolean {
        // Out-of-range values count as too young, so register shows the minimum age error for
        // them.
        if (year < 1900 || month !in 1..12 || day !in 1..31) return false
        val now = Calendar.getInstance()
        val age = now.get(Calendar.YEAR) - year
        // Calendar.MONTH counts from zero, so +1 aligns it with the 1..12 birth month.
        val currentMonth = now.get(Calendar.MONTH) + 1
        val currentDay = now.get(Calendar.DAY_OF_MONTH)
        // Geburtstag im laufenden Jahr noch nicht erreicht
        val adjustedAge = if (currentMonth < month || (currentMonth == month && currentDay < day)) age - 1 else age
        return adjustedAge >= 16
    }
}
