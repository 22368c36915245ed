package org.zentadex.talk24

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zentadex.talk24.data.XmppManager

/**
 * Session jobs from the app's start against the local server (stubs/server/start): log in with
 * the login screen's fields and buttons, as a user would.
 */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    private val manager get() = (app.activity.application as Talk24App).xmppManager

    /** The app keeps credentials and auto-login across starts; each test starts signed out. */
    @After
    fun forgetTheSession() = runBlocking {
        manager.disconnect()
        manager.settingsRepository.updateLoginCredentials("", "")
        manager.settingsRepository.setAutoLogin(false)
    }

    private fun logIn(user: String, password: String) {
        val res = app.activity.resources
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput(user)
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput(password)
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
    }

    @Test
    fun wrongPasswordShowsTheCredentialsError() {
        logIn("alice@xmpp.example", "not-her-password")
        app.waitUntil(30_000) { manager.connectionState.value == XmppManager.ConnectionState.Error }
        val expected = app.activity.getString(R.string.error_invalid_credentials)
        assertEquals(expected, manager.globalError.value)
        app.waitUntil(5_000) { app.onAllNodesWithText(expected).fetchSemanticsNodes().isNotEmpty() }
        val shown = app.onAllNodesWithText(expected)
        assertTrue((0 until shown.fetchSemanticsNodes().size).any { runCatching { shown[it].assertIsDisplayed() }.isSuccess })
    }

    @Test
    fun forgotPasswordAnswersFromTheAccountApi() {
        val res = app.activity.resources
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("alice")
        app.onNodeWithText(res.getString(R.string.forgot_password_button)).performScrollTo().performClick()
        // alice has no recovery e-mail on the server, so the API refuses with that reason.
        val expected = res.getString(R.string.error_recovery_email_missing)
        app.waitUntil(20_000) { manager.globalError.value != null }
        assertEquals(expected, manager.globalError.value)
    }
}
