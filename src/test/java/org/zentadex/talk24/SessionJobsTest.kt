/*
 * Drives the app's login screen in Robolectric against the local server to check wrong
 * credentials, password recovery, login and logout, registration and a language change. Each test
 * fills fields found by their label text and taps buttons, then polls XmppManager's state flows
 * (connectionState, globalError, authenticatedUserJid) while idling the main looper, so work
 * posted to the main thread runs during the wait. Settings are read and written through the
 * settings repository inside offMain, as those calls suspend. Every wait throws on timeout, which
 * fails the test.
 */
package org.zentadex.talk24

import android.view.View
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.zentadex.talk24.data.XmppManager

/**
 * Session jobs from the app's start against the local server (stubs/server/start): log in with
 * the login screen's fields and buttons, as a user would.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * A getter rather than a stored value, so each read goes through the rule's current activity,
     * including the instance recreated after a language change.
     */
    private val manager get() = (app.activity.application as Talk24App).xmppManager

    /** The app keeps credentials and auto-login across starts; each test starts signed out. */
    @After
    fun forgetTheSession() = app.forgetTheSession()

    /**
     * Only types and taps; it does not wait for the result, so each caller awaits its own outcome
     * (Authenticated in most tests, Error in the wrong-password test).
     */
    private fun logIn(user: String, password: String) {
        val res = app.activity.resources
        app.awaitLoginScreen()
        // After a log out the screen fills in the last credentials, before or after this typing:
        // replaced, not appended to.
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextReplacement(user)
        app.onNodeWithText(res.getString(R.string.password_label)).performTextReplacement(password)
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
    }

    @Test
    fun wrongPasswordShowsTheCredentialsError() {
        logIn("alice@xmpp.example", "not-her-password")
        // The error state is awaited before globalError is read, so the assertion sees the message
        // set by the failed login.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Error }
        val expected = app.activity.getString(R.string.error_invalid_credentials)
        assertEquals(expected, manager.globalError.value)
        app.waitUntil(5_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(expected).fetchSemanticsNodes().isNotEmpty() }
        val shown = app.onAllNodesWithText(expected)
        // The message can sit in several nodes, some not on screen; the check passes if at least
        // one is displayed, with runCatching turning each failed assertion into false.
        assertTrue((0 until shown.fetchSemanticsNodes().size).any { runCatching { shown[it].assertIsDisplayed() }.isSuccess })
    }

    @Test
    fun forgotPasswordAnswersFromTheAccountApi() {
        val res = app.activity.resources
        app.awaitLoginScreen()
        // Only the jid field is filled before the recovery button is pressed; no password is
        // typed.
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("alice")
        app.onNodeWithText(res.getString(R.string.forgot_password_button)).performScrollTo().performClick()
        // alice has no recovery e-mail on the server, so the API refuses with that reason.
        val expected = res.getString(R.string.error_recovery_email_missing)
        // Waits for any error first and then compares, so a different error fails with both texts
        // in the message instead of a timeout.
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); manager.globalError.value != null }
        assertEquals(expected, manager.globalError.value)
    }

    private fun awaitAuthenticated() =
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }

    private fun awaitText(text: String) =
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitNoText(text: String) =
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test
    fun logInReachesTheRosterAndLogOutReturnsToTheLogin() {
        val loginButton = app.activity.getString(R.string.login_button)
        logIn("alice@xmpp.example", "alice-pass-1")
        awaitAuthenticated()
        assertEquals("alice@xmpp.example", manager.authenticatedUserJid.value)
        // The Authenticated state alone does not show that the UI left the login screen; the login
        // button disappearing does.
        awaitNoText(loginButton)
        // The roster's menu logs out through the manager.
        manager.logout()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Disconnected }
        awaitText(loginButton)
        val settings = manager.settingsRepository
        // Logging out must also switch auto-login off, or the next start would sign in again; the
        // flow is read once through offMain because first() suspends.
        assertEquals(false, app.offMain { settings.settingsFlow.first().autoLogin })
    }

    @Test
    fun registeringANewUserLogsItIn() {
        val res = app.activity.resources
        // The remainder keeps at most eight digits, e.g. 1700000012345 ms gives "reg12345", so
        // runs at different times register different accounts.
        val user = "reg" + System.currentTimeMillis() % 100_000_000
        app.onNodeWithText(res.getString(R.string.register_button)).performScrollTo().performClick()
        awaitText(res.getString(R.string.register_terms_accept))
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput(user)
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput("secret-pass-9")
        app.onNodeWithText(res.getString(R.string.recovery_email_label)).performScrollTo().performTextInput("$user@mail.example")
        app.onNodeWithText(res.getString(R.string.gender_female)).performScrollTo().performClick()
        app.onNodeWithText(res.getString(R.string.register_birth_day_label)).performScrollTo().performTextInput("12")
        app.onNodeWithText(res.getString(R.string.register_birth_month_label)).performScrollTo().performTextInput("5")
        app.onNodeWithText(res.getString(R.string.register_birth_year_label)).performScrollTo().performTextInput("1990")
        app.onNodeWithText(res.getString(R.string.interest_music)).performScrollTo().performClick()
        app.onNodeWithText(res.getString(R.string.register_terms_accept)).performScrollTo().performClick()
        // The register label can match more than one node; only clickable ones are kept and the
        // first in tree order is tapped.
        app.onAllNodes(hasText(res.getString(R.string.register_button)) and hasClickAction())[0].performScrollTo().performClick()
        awaitAuthenticated()
        // The typed short name comes back completed with the server domain.
        assertEquals("$user@xmpp.example", manager.authenticatedUserJid.value)
    }

    @Test
    fun choosingALanguageRecreatesTheActivityAndReachesTheProfile() {
        // Each log in writes the app's language into the account's profile: first the default.
        logIn("bob@xmpp.example", "bob-pass-1")
        awaitAuthenticated()
        // Arabic, the default, is laid out right to left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, app.activity.window.decorView.layoutDirection)
        // Captured once so the offMain lambdas use this manager instead of going through
        // app.activity off the main thread.
        val xmpp = manager
        // Polls every 500 ms until the server-side profile holds the language written at login.
        app.offMain { while (xmpp.getBookmarkProfile()?.languageCode != "ar") delay(500) }
        manager.logout()
        awaitText(app.activity.getString(R.string.login_button))
        // What the language menus do (LoginViewModel.setLanguage, MainActivity.onLanguageSelected).
        val settings = manager.settingsRepository
        // Written as the language menus would; the activity then recreates with the new locale,
        // which the next wait observes.
        app.offMain { settings.setLanguage("de") }
        try {
            app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.activity.resources.configuration.locales[0].language == "de" }
            assertEquals("de", (app.activity.application as Talk24App).currentUiLanguage)
            logIn("bob@xmpp.example", "bob-pass-1")
            awaitAuthenticated()
            // The second login has to overwrite the profile's "ar" with "de"; the loop ends only
            // when it does.
            app.offMain { while (xmpp.getBookmarkProfile()?.languageCode != "de") delay(500) }
        } finally {
            // Back to the default, also when the test fails, so later starts (and its rerun) open as before.
            app.offMain { settings.setLanguage("ar") }
        }
    }
}
