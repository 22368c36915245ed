package org.zentadex.talk24

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.zentadex.talk24.data.XmppManager

/**
 * One-to-one chat jobs from the app's start against the local server (stubs/server/start): alice
 * uses the app, bob is a plain Smack connection.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val manager get() = (app.activity.application as Talk24App).xmppManager
    private var bob: XMPPTCPConnection? = null

    @After
    fun forgetTheSession() {
        bob?.disconnect()
        app.forgetTheSession()
    }

    private fun logInAlice() {
        val res = app.activity.resources
        awaitText(res.getString(R.string.jid_label))
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("alice@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput("alice-pass-1")
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
    }

    private fun connectBob(): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword("bob", "bob-pass-1")
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setPort(5222)
            .setResource("test")
            .build()
        return XMPPTCPConnection(config).also { it.connect().login(); bob = it }
    }

    private fun awaitText(text: String, timeout: Long = 20_000) =
        app.waitUntil(timeout) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks the first node showing text that can take a click (lists may hold hidden copies). */
    private fun clickShown(text: String) {
        val nodes = app.onAllNodesWithText(text, substring = true)
        val count = nodes.fetchSemanticsNodes().size
        check((0 until count).any { runCatching { nodes[it].performClick() }.isSuccess }) { "no shown node with $text" }
    }

    /**
     * Alice opens bob's chat the way a message notification does (MainActivity's navigation
     * effect reads EXTRA_JID once the session is up). Returns what bob receives.
     */
    private fun openBobsChat(): LinkedBlockingQueue<String> {
        val received = LinkedBlockingQueue<String>()
        ChatManager.getInstanceFor(connectBob()).addIncomingListener { _, message, _ -> message.body?.let(received::add) }
        app.activity.intent.putExtra("EXTRA_JID", "bob@xmpp.example")
        logInAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        val emoji = app.activity.getString(R.string.emoji_picker_cd)
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isNotEmpty() }
        return received
    }

    private fun send(text: String) {
        app.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        app.onNodeWithContentDescription(app.activity.getString(R.string.send_cd)).performClick()
    }

    @Test
    fun aliceSendsBobAMessage() {
        val received = openBobsChat()
        val answer = "hello bob " + System.currentTimeMillis() % 100_000
        send(answer)
        assertEquals(answer, received.poll(20, TimeUnit.SECONDS))
        awaitText(answer)
        // bob's answer arrives live in the open chat screen.
        bobSays("hi alice")
        awaitText("hi alice")
    }

    private fun bobSays(text: String) {
        val to = JidCreate.entityBareFrom("alice@xmpp.example")
        ChatManager.getInstanceFor(bob ?: connectBob()).chatWith(to).send(text)
    }

    @Test
    fun openChatsShowBobsMessageAndClearAll() {
        logInAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        bobSays("open chats hello")
        awaitText("open chats hello")
        val clearAll = app.activity.getString(R.string.chats_clear_all)
        app.onNodeWithText(clearAll).performClick()
        app.onAllNodesWithText(clearAll)[1].performClick()
        awaitText(app.activity.getString(R.string.open_chats_empty))
    }

    @Test
    fun gifSearchSendsTheChosenGif() {
        val received = openBobsChat()
        app.onNodeWithContentDescription(app.activity.getString(R.string.emoji_picker_cd)).performClick()
        app.onNodeWithText(app.activity.getString(R.string.gif_search_hint)).performTextInput("cat")
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription("cat 2").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("cat 2").performClick()
        val sent = received.poll(20, TimeUnit.SECONDS)
        assertTrue(sent, sent!!.startsWith("https://media.klipy.example/gifs/cat-2"))
    }

    @Test
    fun aliceStarsAMessageAndFindsItInStarred() {
        openBobsChat()
        send("star me")
        awaitText("star me")
        val res = app.activity.resources
        // History from earlier tests may be listed above it: the newest message's star is the last.
        val stars = app.onAllNodesWithContentDescription(res.getString(R.string.star_message_button))
        stars[stars.fetchSemanticsNodes().size - 1].performClick()
        app.waitUntil(20_000) {
            app.onAllNodesWithContentDescription(res.getString(R.string.unstar_message_button)).fetchSemanticsNodes().isNotEmpty()
        }
        app.onNodeWithContentDescription("More options").performClick()
        app.onNodeWithText("Starred messages").performClick()
        awaitText(res.getString(R.string.starred_messages_title))
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText(res.getString(R.string.starred_messages_empty)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun blockingBobStopsHisMessages() {
        openBobsChat()
        app.onNodeWithContentDescription("More options").performClick()
        app.onNodeWithText("Block").performClick()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); "bob@xmpp.example" in manager.blockedJids.value }
        bobSays("while blocked")
        Thread.sleep(3_000)
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText("while blocked").fetchSemanticsNodes().isEmpty())
        app.onNodeWithContentDescription("More options").performClick()
        app.onNodeWithText("Unblock").performClick()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); "bob@xmpp.example" !in manager.blockedJids.value }
    }

    @Test
    fun youTubeSearchSendsTheChosenVideosLink() {
        val received = openBobsChat()
        // "!yt <query>" searches instead of sending; choosing a result sends its link.
        send("!yt cats")
        awaitText("cats video 2")
        clickShown("cats video 2")
        assertEquals("https://www.youtube.com/watch?v=cats-2", received.poll(20, TimeUnit.SECONDS))
    }
}
