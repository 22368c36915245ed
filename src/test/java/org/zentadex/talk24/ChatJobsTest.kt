package org.zentadex.talk24

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.ChatStateManager
import org.jivesoftware.smackx.receipts.DeliveryReceipt
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.util.XmppExtensions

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
        app.awaitLoginScreen()
        // After a logout the login screen fills in the last credentials, before or after this
        // typing: replaced, not appended to.
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextReplacement("alice@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextReplacement("alice-pass-1")
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
    }

    private fun connectBob(): XMPPTCPConnection = plainConnection("bob").also { bob = it }

    private fun plainConnection(user: String): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, "$user-pass-1")
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setPort(5222)
            .setResource("test")
            .build()
        return XMPPTCPConnection(config).also { it.connect().login() }
    }

    private fun awaitText(text: String, timeout: Long = 20_000) =
        app.waitUntil(timeout) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits for bob's row in the open chats to show text. The list keeps its first row in view when
     * a chat moves above it, so the row is scrolled to, as a user would.
     */
    private fun awaitChatRow(text: String) = app.waitUntil(20_000) {
        ShadowLooper.idleMainLooper()
        val lists = app.onAllNodes(hasScrollToKeyAction())
        for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToKey("bob@xmpp.example") }
        app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Opens the chat's overflow menu and picks item (a tap while the screen still settles may be lost: tap again then). */
    private fun chooseFromMenu(item: String) {
        app.waitUntil(20_000) {
            if (app.onAllNodesWithText(item).fetchSemanticsNodes().isEmpty()) app.onNodeWithContentDescription("More options").performClick()
            app.onAllNodesWithText(item).fetchSemanticsNodes().isNotEmpty()
        }
        app.onNodeWithText(item).performClick()
    }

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
    private val bobsStanzas = LinkedBlockingQueue<Message>()

    private fun openBobsChat(): LinkedBlockingQueue<String> {
        val received = LinkedBlockingQueue<String>()
        ChatManager.getInstanceFor(connectBob()).addIncomingListener { _, message, _ ->
            message.body?.let(received::add)
            bobsStanzas.add(message)
        }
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
        // bob repeats alice's words within the minute: his message shows beside hers.
        bobSays(answer)
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(answer).fetchSemanticsNodes().size == 2 }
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
        awaitChatRow("open chats hello")
        val clearAll = app.activity.getString(R.string.chats_clear_all)
        app.onNodeWithText(clearAll).performClick()
        app.onAllNodesWithText(clearAll)[1].performClick()
        awaitText(app.activity.getString(R.string.open_chats_empty))
    }

    @Test
    fun gifSearchSendsTheChosenGif() {
        val received = openBobsChat()
        app.onNodeWithContentDescription(app.activity.getString(R.string.emoji_picker_cd)).performClick()
        // With no query the picker lists the trending stickers; a picked one is sent as its link.
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription("trending 2").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("trending 2").performClick()
        val sticker = received.poll(20, TimeUnit.SECONDS)
        assertTrue(sticker, sticker!!.startsWith("https://media.klipy.example/stickers/trending-2"))
        app.onNodeWithText(app.activity.getString(R.string.gif_search_hint)).performTextInput("cat")
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription("cat 2").fetchSemanticsNodes().isNotEmpty() }
        // The chat drops a second send to one contact within 500 ms.
        Thread.sleep(600)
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
        // Its accessibility action: the scroll-to-bottom button can float over the newest bubble's corner.
        stars[stars.fetchSemanticsNodes().size - 1].performSemanticsAction(SemanticsActions.OnClick)
        app.waitUntil(20_000) {
            app.onAllNodesWithContentDescription(res.getString(R.string.unstar_message_button)).fetchSemanticsNodes().isNotEmpty()
        }
        chooseFromMenu("Starred messages")
        awaitText(res.getString(R.string.starred_messages_title))
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText(res.getString(R.string.starred_messages_empty)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun blockingBobStopsHisMessages() {
        openBobsChat()
        chooseFromMenu("Block")
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); "bob@xmpp.example" in manager.blockedJids.value }
        bobSays("while blocked")
        Thread.sleep(3_000)
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText("while blocked").fetchSemanticsNodes().isEmpty())
        chooseFromMenu("Unblock")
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

    /** The file link bob receives next, with its out-of-band data (XEP-0066) element. */
    private fun bobReceivesAFileLink(): String {
        // The upload runs in the chat's view model scope: the main looper must run while bob waits.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); bobsStanzas.isNotEmpty() }
        val message = bobsStanzas.poll()
        assertTrue(message.toXML().toString(), message.hasExtension("x", "jabber:x:oob"))
        assertTrue(message.body, message.body.startsWith("https://upload.xmpp.example/file_share/"))
        return message.body
    }

    @Test
    fun aliceSendsBobAnImage() {
        openBobsChat()
        // The photo picker is another app: its answer is given as the picked file's Uri.
        val photo = File(app.activity.filesDir, "picked-photo.png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        app.onNodeWithContentDescription(app.activity.getString(R.string.attach_cd)).performClick()
        awaitText("Фотографии")
        app.onNodeWithText("Фотографии").performClick()
        app.waitForIdle()
        val activity = shadowOf(app.activity)
        val pick = activity.nextStartedActivityForResult
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertTrue(bobReceivesAFileLink().endsWith("picked-photo.png"))
        // A tap on the sent image opens it full screen; closing returns to the chat.
        val thumbnail = app.activity.getString(R.string.image_message_cd)
        fun shown(description: String) = app.onAllNodesWithContentDescription(description, substring = true).fetchSemanticsNodes().isNotEmpty()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); shown(thumbnail) }
        app.onAllNodesWithContentDescription(thumbnail)[0].performClick()
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); shown("picked-photo.png") && !shown(thumbnail) }
        app.onNodeWithContentDescription(app.activity.getString(R.string.close_cd)).performClick()
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); shown(thumbnail) }
    }

    @Test
    fun aliceSendsBobAVoiceNote() {
        openBobsChat()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.waitForIdle()
        // Robolectric's MediaRecorder writes no file: the test puts audio bytes under each name the
        // recorder can have been given (voice_<ms>.m4a for each millisecond the tap took).
        val before = System.currentTimeMillis()
        app.onNodeWithContentDescription(app.activity.getString(R.string.recording_indicator)).performClick()
        awaitText("Stop")
        val candidates = (before..System.currentTimeMillis()).map { File(app.activity.cacheDir, "voice_$it.m4a") }
        candidates.forEach { it.writeBytes(ByteArray(1024) { i -> i.toByte() }) }
        app.onNodeWithText("Stop").performClick()
        assertTrue(Regex(".*/voice_\\d+\\.m4a").matches(bobReceivesAFileLink()))
        candidates.forEach { it.delete() }
    }

    @Test
    fun alicePinsSearchesExportsAndDeletesAChat() {
        logInAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        val word = "pinme" + System.currentTimeMillis() % 100_000
        bobSays(word)
        awaitChatRow(word)
        clickShown(word)
        val emoji = app.activity.getString(R.string.emoji_picker_cd)
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()
        // The pin toggle (no label) stands just before the overflow menu in the chat's top bar.
        val more = app.onNodeWithContentDescription("More options").fetchSemanticsNode()
        val pin = app.onAllNodes(unlabelled).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top == more.boundsInRoot.top && app.endOf(it) <= app.startOf(more) }
            .maxBy { app.endOf(it) }
        val pinned = manager.pinnedJids
        fun isPinned() = "bob@xmpp.example" in app.offMain { pinned.first() }
        // A tap that lands while the screen still settles is lost now and then: tap again then.
        repeat(3) {
            if (!isPinned()) {
                app.onNode(SemanticsMatcher("pin") { it.id == pin.id }).performClick()
                runCatching { app.offMain { withTimeout(5_000) { pinned.first { "bob@xmpp.example" in it } } } }
            }
        }
        assertTrue(isPinned())
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        awaitChatRow(word)

        // The roster's search button (no label) is the first of the unlabelled buttons in the
        // row of its overflow menu (the top bar's end-most button).
        fun searchButton() = app.onAllNodes(unlabelled).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < 200f }
            .let { top -> top.filter { it.boundsInRoot.top == top.maxBy { m -> app.endOf(m) }.boundsInRoot.top } }
            .minBy { app.startOf(it) }
            .let { found -> app.onNode(SemanticsMatcher("search") { it.id == found.id }) }
        searchButton().performClick()
        app.onNode(hasSetTextAction() and hasText(app.activity.getString(R.string.search_hint))).performTextInput(word)
        // The query field and the found message both show the word.
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(word).fetchSemanticsNodes().size >= 2 }
        searchButton().performClick()

        awaitText(word)
        // The bubble's long press (its accessibility action: a touch there does not reach it under Robolectric).
        app.onNodeWithText(word).performSemanticsAction(SemanticsActions.OnLongClick)
        app.onNodeWithContentDescription(app.activity.getString(R.string.chats_share_selected)).performClick()
        var chooser: Intent? = null
        app.waitUntil(20_000) {
            ShadowLooper.idleMainLooper()
            chooser = chooser ?: generateSequence { shadowOf(app.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val exported = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared Uri names the exported file in the app's cache.
        val text = File(app.activity.cacheDir, exported.lastPathSegment!!).readText()
        assertTrue(text, "== bob@xmpp.example" in text && word in text)

        val delete = app.activity.getString(R.string.chats_delete_selected)
        app.onNodeWithContentDescription(delete).performClick()
        app.onNodeWithText(delete).performClick()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(word).fetchSemanticsNodes().isEmpty() }
    }

    private val unlabelled = hasClickAction() and SemanticsMatcher("no text") {
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    @Test
    fun aliceSeesBobsLastSeenAndClearsTheHistory() {
        // Prosody answers last activity (XEP-0012) to subscribers only: alice (a plain connection)
        // asks for bob's presence and bob approves.
        val bobJid = JidCreate.entityBareFrom("bob@xmpp.example")
        Roster.getInstanceFor(connectBob()).subscriptionMode = Roster.SubscriptionMode.accept_all
        val aliceSetup = plainConnection("alice")
        val roster = Roster.getInstanceFor(aliceSetup)
        roster.createItemAndRequestSubscription(bobJid, "bob", null)
        val deadline = System.currentTimeMillis() + 10_000
        while (roster.getEntry(bobJid)?.canSeeHisPresence() != true && System.currentTimeMillis() < deadline) Thread.sleep(100)
        aliceSetup.disconnect()
        logInAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        val word = "clearme" + System.currentTimeMillis() % 100_000
        bobSays(word)
        awaitChatRow(word)
        bob?.disconnect()
        // Bob is away when alice opens his chat, so his last activity shows.
        clickShown(word)
        awaitText(app.activity.getString(R.string.last_seen_label))

        chooseFromMenu("Clear chat history")
        app.onNodeWithText(app.activity.getString(R.string.management_clear_history_delete)).performClick()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(word).fetchSemanticsNodes().isEmpty() }
        // The server's archive was cleared too: fetching it again brings nothing back.
        val appManager = manager
        app.offMain { appManager.fetchMamHistory("bob@xmpp.example", false).join() }
        app.waitForIdle()
        assertTrue(app.onAllNodesWithText(word).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun afterClearingAndLoggingInAgainTheHistoryComesBackFromTheArchive() {
        val received = LinkedBlockingQueue<String>()
        ChatManager.getInstanceFor(connectBob()).addIncomingListener { _, message, _ -> message.body?.let(received::add) }
        logInAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        val word = "archived" + System.currentTimeMillis() % 100_000
        bobSays("$word hi alice")
        awaitChatRow("$word hi alice")
        clickShown("$word hi alice")
        val emoji = app.activity.getString(R.string.emoji_picker_cd)
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isNotEmpty() }
        send("$word hi bob")
        assertEquals("$word hi bob", received.poll(20, TimeUnit.SECONDS))
        // The open chats' "clear all" empties the local history only; the server archive keeps it.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        awaitChatRow("$word hi bob")
        val clearAll = app.activity.getString(R.string.chats_clear_all)
        awaitText(clearAll)
        app.onNodeWithText(clearAll).performClick()
        app.onAllNodesWithText(clearAll)[1].performClick()
        awaitText(app.activity.getString(R.string.open_chats_empty))
        manager.logout()
        // Alice logs in again and opens bob's chat: it fetches its last page from the archive (mod_mam).
        app.activity.intent.putExtra("EXTRA_JID", "bob@xmpp.example")
        logInAlice()
        awaitText("$word hi alice", 30_000)
        awaitText("$word hi bob")
    }

    @Test
    fun bobsTypingAndDeliveryReceiptShowInAlicesChat() {
        openBobsChat()
        // Bob answers receipt requests himself here (Smack would answer a subscribed contact on its own).
        DeliveryReceiptManager.getInstanceFor(bob).autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.disabled
        val alice = JidCreate.entityBareFrom("alice@xmpp.example")
        ChatStateManager.getInstance(bob!!).setCurrentState(ChatState.composing, ChatManager.getInstanceFor(bob).chatWith(alice))
        awaitText(app.activity.getString(R.string.typing_indicator))
        val word = "receipt" + System.currentTimeMillis() % 100_000
        send(word)
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); bobsStanzas.any { it.body == word } }
        val message = bobsStanzas.first { it.body == word }
        // The bubble's last text is its mark: one tick until bob's receipt (XEP-0184) names the message.
        fun mark() = app.onAllNodesWithText(word).fetchSemanticsNodes().firstOrNull()
            ?.config?.getOrNull(SemanticsProperties.Text)?.lastOrNull()?.text?.trim()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); mark() == "✓" }
        bob!!.sendStanza(MessageBuilder.buildMessage().to(message.from).addExtension(DeliveryReceipt(message.stanzaId)).build())
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); mark() == "✓✓" }
    }

    @Test
    fun aliceCopiesASelectedMessage() {
        openBobsChat()
        val word = "copyme" + System.currentTimeMillis() % 100_000
        bobSays(word)
        awaitText(word)
        // The bubble's long press (its accessibility action: a touch there does not reach it under Robolectric).
        app.onNodeWithText(word).performSemanticsAction(SemanticsActions.OnLongClick)
        app.onNodeWithContentDescription("Copy selected messages").performClick()
        val clipboard = app.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("bob: $word", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun aliceRepliesToBobsMessage() {
        openBobsChat()
        val word = "replyme" + System.currentTimeMillis() % 100_000
        val alice = JidCreate.entityBareFrom("alice@xmpp.example")
        bob!!.sendStanza(MessageBuilder.buildMessage("id-$word").to(alice).ofType(Message.Type.chat).setBody(word).build())
        awaitText(word)
        // The newest bubble's reply button (its accessibility action, as for the star above).
        val replies = app.onAllNodesWithContentDescription(app.activity.getString(R.string.reply_button))
        replies[replies.fetchSemanticsNodes().size - 1].performSemanticsAction(SemanticsActions.OnClick)
        send("my answer")
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); bobsStanzas.any { it.body == "my answer" } }
        // The reply carries the quoted message's id, sender and text.
        val reply = XmppExtensions.parseReplyReference(bobsStanzas.first { it.body == "my answer" })
        assertEquals(XmppExtensions.ReplyReference("id-$word", "bob", word), reply)
    }

    @Test
    fun aBlankMessageIsNotSent() {
        val received = openBobsChat()
        // The blank text is refused and stays in the field: the next send carries it in front.
        send("   ")
        send("not blank")
        assertEquals("   not blank", received.poll(20, TimeUnit.SECONDS))
    }
}
