package org.zentadex.talk24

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
        // The app runs in the background from here on.
        app.activity.runOnUiThread { manager.setAppForeground(false) }
        restartServer()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value != XmppManager.ConnectionState.Authenticated }
        awaitAuthenticated()
        assertEquals("bob@xmpp.example", manager.authenticatedUserJid.value)
    }

    private fun restartServer() {
        for (script in listOf("stop", "start")) {
            val process = ProcessBuilder("stubs/server/$script").inheritIO().start()
            assertEquals(0, process.waitFor())
        }
    }
}
