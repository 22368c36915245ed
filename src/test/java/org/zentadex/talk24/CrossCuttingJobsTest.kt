/*
 * Drives MainActivity under Robolectric through its Compose UI, its messaging service and its
 * incoming intents, against the local XMPP and web servers. Other users are plain Smack
 * connections from `peer`, and the OkHttp client sets the release answer and reads push tokens on
 * the server side. Every wait goes through `waitUntil`, mostly idling the main looper on each poll
 * so that queued main-thread work runs. Tests that need the session call `logIn` first, and
 * `@After` resets the release answer and disconnects every peer before the session is forgotten.
 */
package org.zentadex.talk24

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.zentadex.talk24.service.NotificationHelper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.RemoteMessage
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.form.Form
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.zentadex.talk24.data.AppDefaults
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.service.Talk24FirebaseMessagingService

/**
 * Cross-cutting jobs from the app's start against the local server: release notices, push token and
 * push messages, notifications for incoming messages, crash reports, CAPTCHA-protected rooms.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CrossCuttingJobsTest {
    /**
     * The rule launches the activity before each test runs, so a release answer set inside a test
     * only takes effect after the activity is recreated.
     */
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * A getter rather than a stored value, because the activity exists only once the rule has
     * launched it.
     */
    private val manager get() = (app.activity.application as Talk24App).xmppManager
    private val http = OkHttpClient()
    /**
     * Every connection made by `peer` is kept here so that `forgetTheSession` can disconnect it.
     */
    private val peers = mutableListOf<XMPPTCPConnection>()

    @After
    fun forgetTheSession() {
        // Puts back the answer with no update, so a notice set by one test does not carry over
        // into the next test's launch.
        setReleaseAnswer("""{"update":null}""")
        peers.forEach { it.disconnect() }
        app.forgetTheSession()
    }

    /**
     * A blocking PUT whose response is closed unread: only the server-side change matters.
     */
    private fun setReleaseAnswer(json: String) {
        val body = json.toRequestBody("application/json".toMediaType())
        http.newCall(Request.Builder().url("${AppDefaults.WEBSITE_URL}/api/android/release").put(body).build()).execute().close()
    }

    /**
     * The password follows the `$user-pass-1` pattern that `peer` also uses, so the app and a peer
     * can sign in as the same user.
     */
    private fun logIn(user: String) {
        val res = app.activity.resources
        app.awaitLoginScreen()
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("$user@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput("$user-pass-1")
        // The button is scrolled into view first, because it may sit below the visible part of the
        // login form.
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        // Returns only once the app reports Authenticated, so callers can use `manager` right
        // away.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
    }

    /** Another user of the local server, as a plain XMPP client. */
    private fun peer(user: String, host: String = "xmpp.example"): XMPPTCPConnection = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, "$user-pass-1")
            .setXmppDomain(host)
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setResource("test")
            .build()
    ).also { it.connect().login(); peers += it }

    /**
     * Waits until the text's presence equals `present`, so passing false waits for the text to
     * disappear.
     */
    private fun awaitText(text: String, present: Boolean = true) =
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Robolectric's shadow lists every notification posted so far, including those from earlier
     * steps of the same test.
     */
    private fun notifications(): List<Notification> =
        shadowOf(app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Yields null for a notification without body text, so a comparison with an expected string
     * just fails.
     */
    private fun textOf(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun anOptionalReleaseNoticeCanBeDismissedAndAForcedOneCannot() {
        val res = app.activity.resources
        setReleaseAnswer("""{"update":{"id":"opt","versionCode":41,"versionName":"1.0.40","title":"Optional update","force":false}}""")
        // The activity is recreated after each change to the answer, so the notice is looked up
        // again with the new answer in place.
        app.activityRule.scenario.recreate()
        awaitText("Optional update")
        app.onNodeWithText(res.getString(R.string.release_update_dismiss)).performClick()
        awaitText("Optional update", present = false)

        setReleaseAnswer("""{"update":{"id":"forced","versionCode":42,"versionName":"1.0.41","title":"Forced update","force":true}}""")
        app.activityRule.scenario.recreate()
        awaitText("Forced update")
        awaitText(res.getString(R.string.release_update_required))
        // Absence is checked as an empty node list, because a forced notice must offer no dismiss
        // button at all.
        assertTrue(app.onAllNodesWithText(res.getString(R.string.release_update_dismiss)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aNewPushTokenIsRegisteredAndAPushedChatMessageShowsANotification() {
        logIn("alice")
        val service = Robolectric.buildService(Talk24FirebaseMessagingService::class.java).create().get()
        // `nanoTime` makes the token unique, so a token left on the server by an earlier run
        // cannot satisfy the wait below.
        val token = "token-" + System.nanoTime()
        service.onNewToken(token)
        // Polls the push server until it reports this token for alice; no looper idling is needed
        // because the check is purely over HTTP.
        app.waitUntil(20_000) {
            http.newCall(Request.Builder().url("https://push.example/api/android/push/token?jid=alice@xmpp.example").build()).execute()
                .use { JSONObject(it.body!!.string()).optString("token") } == token
        }
        service.onMessageReceived(
            RemoteMessage.Builder("push@example").addData("type", "chat").addData("jid", "carol@xmpp.example").addData("body", "pushed hello").build()
        )
        // Checked without waiting, so the test relies on the notification being posted before
        // `onMessageReceived` returns.
        assertTrue(notifications().any { textOf(it) == "pushed hello" })
    }

    @Test
    fun anIncomingMessageNotifiesUnlessTheContactIsMuted() {
        logIn("alice")
        // The chat listeners are set up by the post-login bootstrap.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        val bob = peer("bob")
        // Sends a chat stanza from bob, then blocks off the main thread until the app's message
        // flow holds that body, so every later check runs after the message has arrived.
        fun bobSays(text: String) {
            bob.sendStanza(bob.stanzaFactory.buildMessageStanza().to(JidCreate.entityBareFrom("alice@xmpp.example")).ofType(Message.Type.chat).setBody(text).build())
            val messages = manager.getMessages("bob@xmpp.example", false)
            app.offMain { messages.first { list -> list.any { it.body == text } } }
        }
        bobSays("first, loud")
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); notifications().any { textOf(it) == "first, loud" } }
        // What ContactDetailsScreen's "mute notifications" switch does.
        manager.updateConversationControl("bob@xmpp.example", false, true, false)
        // The second message is sent only after the control reports muted; otherwise it could race
        // the setting and still notify.
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); manager.getConversationControl("bob@xmpp.example", false).muteNotifications }
        bobSays("second, muted")
        // `bobSays` has already waited for the message to be stored, so the missing notification
        // is asserted at once.
        assertFalse(notifications().any { textOf(it) == "second, muted" })
    }

    @Test
    fun anUncaughtExceptionIsReportedToTheDeveloper() {
        // The report reaches the developer's account (AppDefaults.DEVELOPER_JID) on the local server.
        val reports = CopyOnWriteArrayList<String>()
        // The domain from `DEVELOPER_JID` becomes the XMPP domain, while the connection still goes
        // to the local server's address.
        val developer = peer(AppDefaults.DEVELOPER_JID.substringBefore('@'), AppDefaults.DEVELOPER_JID.substringAfter('@'))
        // The listener is added before the app logs in, so no report sent during startup is
        // missed.
        developer.addAsyncStanzaListener({ (it as Message).body?.let(reports::add) }, StanzaTypeFilter.MESSAGE)
        logIn("alice")
        // A bare thread with no handler of its own, so the exception reaches the app's default
        // uncaught-exception handler.
        Thread { throw IllegalStateException("boom at start") }.apply { start() }
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); reports.isNotEmpty() }
        assertTrue(reports[0].startsWith("UncaughtException: java.lang.IllegalStateException: boom at start"))
    }

    @Test
    fun aProtectedRoomLetsInOnlyWithTheRightCaptchaAnswer() {
        val res = app.activity.resources
        // The `nanoTime` suffix gives each run a fresh room name; for example, a value ending in
        // 1234567 gives `guarded34567`.
        val room = "guarded" + System.nanoTime() % 100_000 + "@conference.xmpp.example"
        val bob = peer("bob")
        val owned = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(JidCreate.entityBareFrom(room))
        // An instant room is created and opened with default settings, before `protect` puts the
        // CAPTCHA on it.
        owned.create(Resourcepart.from("bob")).makeInstant()
        logIn("alice")
        // Read once on the test thread; the join below runs on an IO thread and uses this
        // reference.
        val xmpp = manager
        // The test's own call (as the room's owner) protects the room and reads the open challenge's digits.
        fun protect(): String {
            // The ad hoc command needs two calls: the first execute fetches the form, and the
            // second submits it with the room filled in.
            val command = AdHocCommandManager.getAddHocCommandsManager(bob).getRemoteCommand(JidCreate.from("xmpp.example"), "talk24-test/captcha-room")
            command.execute()
            command.execute(command.form.let { Form(it).fillableForm }.apply { setAnswer("room", room) })
            // Returns an empty string when the reply has no answer field.
            return command.form.getField("answer")?.firstValue.orEmpty()
        }
        protect()
        fun tryToJoin(answer: (String) -> String) {
            // The join runs in the background because it cannot finish until the dialog is
            // answered; `runCatching` makes a refused join complete the deferred instead of
            // throwing.
            val join = CoroutineScope(Dispatchers.IO).async { runCatching { xmpp.joinRoom(room) } }
            app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); xmpp.captchaChallenge.value != null }
            awaitText(res.getString(R.string.captcha_title))
            // The expected digits are read only once the challenge is open, since they belong to
            // the current challenge.
            val expected = protect()
            app.onNode(hasSetTextAction()).performTextInput(answer(expected))
            app.onNodeWithText(res.getString(R.string.dialog_confirm)).performClick()
            // Completion covers both outcomes, success or refusal.
            app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); join.isCompleted }
        }
        // A leading 0 can never equal the expected digits; for example, expected "4821" is entered
        // as "04821".
        tryToJoin { "0$it" }
        // After the wrong answer, bob must still be the only occupant.
        assertFalse(owned.occupants.any { it.resourceOrEmpty.toString() != "bob" })
        tryToJoin { it }
        // Two occupants means alice has joined next to bob.
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); owned.occupants.size == 2 }
        // A successful join leaves no open challenge behind.
        assertEquals(null, manager.captchaChallenge.value)
    }

    @Test
    fun aChatNotificationARouteExtraAndAChannelLinkOpenTheirScreens() {
        // Tapping a chat notification before the session is up: the intent waits for the login.
        NotificationHelper(app.activity).showChatNotification("bob@xmpp.example", "tap me", false)
        // `savedIntent` is the intent inside the notification's PendingIntent, which is what a tap
        // would deliver.
        val tapped = shadowOf(notifications().first { textOf(it) == "tap me" }.contentIntent).savedIntent
        app.activity.intent.putExtras(tapped) // what MainActivity.onNewIntent keeps for the navigation effect
        // The extras are already in place, so the chat should open once the login completes.
        logIn("alice")
        val emoji = app.activity.getString(R.string.emoji_picker_cd)
        // The emoji picker's description appears only on the chat screen, so it serves as the sign
        // that the chat opened.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isNotEmpty() }
        // A route extra (as NotificationHelper's mail and channel notifications carry) while signed in.
        app.activity.incomingIntents.tryEmit(Intent(app.activity, MainActivity::class.java).putExtra("EXTRA_ROUTE", "mail"))
        awaitText(app.activity.getString(R.string.mail_subscription_required_body))
        // A channel post link (the manifest's VIEW filter) as onNewIntent passes it on: the MIX
        // screen opens and its list comes from the stand-in (an error card would show otherwise).
        val link = Uri.parse("https://deeplink-host.example/s/channel/c${System.nanoTime()}/post/p1")
        app.activity.incomingIntents.tryEmit(Intent(Intent.ACTION_VIEW, link))
        awaitText(app.activity.getString(R.string.mix_channels_title))
        awaitText(app.activity.getString(R.string.mix_channels_empty_title))
        // A chat notification tapped while signed in opens the chat too: its extras as onNewIntent hands
        // them on, on a copy of the launch intent (the test's activity scenario tracks the activity by it).
        NotificationHelper(app.activity).showChatNotification("bob@xmpp.example", "tap again", false)
        val again = shadowOf(notifications().first { textOf(it) == "tap again" }.contentIntent).savedIntent
        // The chat must be closed at this point, so the wait below proves that the new intent
        // reopened it.
        assertTrue(app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isEmpty())
        app.activity.incomingIntents.tryEmit(Intent(app.activity.intent).putExtras(again))
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isNotEmpty() }
    }
}
