package org.zentadex.talk24

import android.content.Intent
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
 * The background session: after the server drops the connection, the session comes back by
 * itself (XmppConnectionListener's reconnection). In its own class, so its server restart and the
 * reconnecting session stay out of the other session tests' JVM.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SessionReconnectTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val manager get() = (app.activity.application as Talk24App).xmppManager

    @After
    fun forgetTheSession() = app.forgetTheSession()

    private fun awaitAuthenticated() =
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }

    @Test
    fun theSessionComesBackAfterTheServerRestarts() {
        val res = app.activity.resources
        app.awaitLoginScreen()
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("bob@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput("bob-pass-1")
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        awaitAuthenticated()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(res.getString(R.string.login_button)).fetchSemanticsNodes().isEmpty() }
        // A mail notification tapped while signed in, as onNewIntent keeps it and hands it on (on a
        // copy of the launch intent, which the test's activity scenario tracks the activity by).
        val mailNotice = res.getString(R.string.mail_subscription_required_body)
        fun mailShown() = app.onAllNodesWithText(mailNotice).fetchSemanticsNodes().isNotEmpty()
        val tapped = Intent(app.activity.intent).putExtra("EXTRA_ROUTE", "mail")
        app.activity.runOnUiThread { app.activity.intent = tapped; app.activity.incomingIntents.tryEmit(tapped) }
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); mailShown() }
        app.activity.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !mailShown() }
        // The app runs in the background from here on.
        app.activity.runOnUiThread { manager.setAppForeground(false) }
        restartServer()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value != XmppManager.ConnectionState.Authenticated }
        awaitAuthenticated()
        assertEquals("bob@xmpp.example", manager.authenticatedUserJid.value)
        // The session's return does not open the tapped route again.
        assertTrue(runCatching { app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); mailShown() } }.isFailure)
    }

    private fun restartServer() {
        for (script in listOf("stop", "start")) {
            val process = ProcessBuilder("stubs/server/$script").inheritIO().start()
            assertEquals(0, process.waitFor())
        }
    }
}
