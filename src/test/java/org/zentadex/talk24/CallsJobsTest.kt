package org.zentadex.talk24

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.Dispatchers
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.xdata.form.Form
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.call.VoiceCallSignal
import org.zentadex.talk24.domain.call.VoiceCallSignalCodec
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.util.formValue
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Voice calls and the call log from the app's start against the local server: the app is alice;
 * bob is a plain Smack connection that runs the talk24-voice-call commands and sends the call
 * signals (VoiceCallSignalCodec) as the other app would. The media side is stubs/livekit.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CallsJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val talk24 get() = app.activity.application as Talk24App
    private val manager get() = talk24.xmppManager
    private val calls get() = talk24.voiceCallCoordinator
    private val res get() = app.activity.resources

    private var bob: XMPPTCPConnection? = null
    private val bobSignals = CopyOnWriteArrayList<VoiceCallSignal>()

    @After
    fun forgetTheSession() {
        bob?.disconnect()
        app.forgetTheSession()
    }

    private fun smack(user: String, password: String) = XMPPTCPConnection(
        XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, password)
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .build(),
    ).apply { connect(); login() }

    /** Alice (with bob in her roster, as the call log's contact sheet lists it) logs in on the login screen. */
    private fun aliceLogsIn() {
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        smack("alice", "alice-pass-1").apply {
            Roster.getInstanceFor(this).createItem(JidCreate.bareFrom("bob@xmpp.example"), "Bob", null)
            disconnect()
        }
        app.awaitLoginScreen()
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("alice@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput("alice-pass-1")
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        // The session listens for messages once its bootstrap has run.
        await(30_000) { manager.sessionReadyRevision.value != 0L }
        bob = smack("bob", "bob-pass-1").apply {
            addAsyncStanzaListener({ stanza ->
                VoiceCallSignalCodec.decode((stanza as Message).body.orEmpty())?.let(bobSignals::add)
            }, MessageTypeFilter.CHAT)
        }
    }

    /** Bob runs a call command as the app does: the first step's form answered with one field. */
    private fun bobRuns(node: String, field: String, value: String): Map<String, String> {
        val command = AdHocCommandManager.getAddHocCommandsManager(bob!!).getRemoteCommand(JidCreate.from("xmpp.example"), node)
        command.execute()
        command.execute(Form(command.form).fillableForm.apply { setAnswer(field, value) })
        val form = command.form
        return listOf("call_id", "status", "created_at", "accepted_at", "livekit_url", "token").associateWith { form.formValue(it) }
    }

    private fun bobSends(event: String, call: Map<String, String>) {
        val signal = VoiceCallSignal(event, call.getValue("call_id"), "bob@xmpp.example", "alice@xmpp.example", call.getValue("status"), call.getValue("created_at").toLong())
        bob!!.sendStanza(
            bob!!.stanzaFactory.buildMessageStanza().to(JidCreate.from("alice@xmpp.example")).ofType(Message.Type.chat)
                .setBody(VoiceCallSignalCodec.encode(signal)).build(),
        )
    }

    private fun bobAwaits(event: String): VoiceCallSignal {
        await(20_000) { bobSignals.any { it.event == event } }
        return bobSignals.first { it.event == event }.also { bobSignals.clear() }
    }

    private fun awaitIdle() = await { calls.activeCall.value == VoiceCallUi() }

    /** Waits for state the app changes off the UI, letting the main thread run meanwhile. */
    private fun await(timeout: Long = 15_000, condition: () -> Boolean) =
        app.waitUntil(timeout) { ShadowLooper.idleMainLooper(); shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun awaitShown(matcher: SemanticsMatcher) =
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun incomingNotification() = shadowOf(app.activity.getSystemService(NotificationManager::class.java))
        .getNotification(VoiceCallCoordinator.INCOMING_NOTIFICATION_ID)

    /** Opens the call log as the app's notifications do: an intent with the route extra, as onNewIntent hands it on. */
    private fun openCallLog() {
        val intent = Intent(app.activity, MainActivity::class.java).putExtra("EXTRA_ROUTE", "call-log")
        app.activity.incomingIntents.tryEmit(intent)
        awaitShown(hasText(res.getString(R.string.call_log_title)))
    }

    /** Bob calls and ends before anyone answers: alice's log gets a missed call. */
    private fun bobCallsAndHangsUp() {
        val call = bobRuns("talk24-voice-call/start", "target_jid", "alice@xmpp.example")
        bobSends("invite", call)
        await { calls.activeCall.value.callId == call["call_id"] }
        bobSends("end", bobRuns("talk24-voice-call/end", "call_id", call.getValue("call_id")))
        awaitIdle()
    }

    @Test
    fun takeAndMakeAVoiceCall() {
        aliceLogsIn()
        // Bob calls; alice's phone rings with the incoming-call notification and she accepts there.
        val call = bobRuns("talk24-voice-call/start", "target_jid", "alice@xmpp.example")
        bobSends("invite", call)
        await { incomingNotification() != null }
        assertEquals(call["call_id"], calls.activeCall.value.callId)
        // The overlay rings too, with its decline and accept buttons.
        awaitShown(hasContentDescription(res.getString(R.string.voice_call_decline)))
        awaitShown(hasContentDescription(res.getString(R.string.voice_call_accept)))
        incomingNotification()!!.actions.first { it.title == res.getString(R.string.voice_call_accept) }.actionIntent.send()
        val accepted = bobAwaits("accept")
        assertEquals(call["call_id"], accepted.callId)
        // Both sides are connected to the call's room: bob by the server's word, alice's overlay and audio.
        val bobSide = bobRuns("talk24-voice-call/status", "call_id", call.getValue("call_id"))
        assertEquals("accepted", bobSide["status"])
        await { talk24.voiceCallSessionManager.state.value.connected }
        assertEquals(call["call_id"], calls.activeCall.value.callId)
        awaitShown(hasText(res.getString(R.string.voice_call_connected_with_duration, ""), substring = true))
        // Alice mutes on the overlay.
        app.onNode(hasContentDescription(res.getString(R.string.voice_call_mute))).performClick()
        awaitShown(hasContentDescription(res.getString(R.string.voice_call_unmute)))
        assertTrue(talk24.voiceCallSessionManager.state.value.muted)
        // The overlay's end button stands beside minimize, which turns it into the compact card.
        awaitShown(hasContentDescription(res.getString(R.string.voice_call_end)))
        app.onNode(hasContentDescription(res.getString(R.string.voice_call_minimize))).performClick()
        awaitShown(hasContentDescription(res.getString(R.string.voice_call_expand)))
        // Bob ends a second or more later; alice is back to idle and her log has the call with its length.
        val acceptedAt = bobSide.getValue("accepted_at").toLong()
        await(5_000) { System.currentTimeMillis() / 1000 >= acceptedAt + 2 }
        bobSends("end", bobRuns("talk24-voice-call/end", "call_id", call.getValue("call_id")))
        awaitIdle()
        assertTrue(!talk24.voiceCallSessionManager.state.value.connected)
        openCallLog()
        awaitShown(hasText(res.getString(R.string.call_event_incoming_finished)))
        awaitShown(hasText(res.getString(R.string.call_event_duration, ""), substring = true))
    }

    @Test
    fun makeACallFromTheCallLog() {
        aliceLogsIn()
        // Alice picks bob in the call log's new-call sheet; bob's connection gets the invite.
        openCallLog()
        app.onNode(hasContentDescription(res.getString(R.string.call_log_new))).performClick()
        awaitShown(hasText("Bob"))
        app.onNode(hasText("Bob") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        val invite = bobAwaits("invite")
        assertEquals("alice@xmpp.example", invite.from)
        // Bob accepts through the stand-in and says so; alice's side connects to the call.
        bobSends("accept", bobRuns("talk24-voice-call/accept", "call_id", invite.callId))
        await { talk24.voiceCallSessionManager.state.value.connected }
        assertEquals(invite.callId, calls.activeCall.value.callId)
        awaitShown(hasText(res.getString(R.string.voice_call_connected_with_duration, ""), substring = true))
        bobSends("end", bobRuns("talk24-voice-call/end", "call_id", invite.callId))
        awaitIdle()
        // Alice calls again and bob declines: her side goes back to idle.
        openCallLog()
        app.onNode(hasContentDescription(res.getString(R.string.call_log_new))).performClick()
        awaitShown(hasText("Bob"))
        app.onNode(hasText("Bob") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        val second = bobAwaits("invite")
        bobSends("decline", bobRuns("talk24-voice-call/decline", "call_id", second.callId))
        awaitIdle()
    }

    @Test
    fun seeAndClearTheCallLog() {
        aliceLogsIn()
        bobCallsAndHangsUp()
        bobCallsAndHangsUp()
        openCallLog()
        val missed = hasText(res.getString(R.string.call_event_missed))
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(missed).fetchSemanticsNodes().size == 2 }
        // One entry goes with its delete button, then the whole log after the confirmation.
        app.onAllNodes(hasContentDescription(res.getString(R.string.delete))).onFirst().performClick()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(missed).fetchSemanticsNodes().size == 1 }
        app.onNode(hasContentDescription(res.getString(R.string.call_log_clear))).performClick()
        app.onNode(hasText(res.getString(R.string.clear)) and hasClickAction()).performClick()
        awaitShown(hasText(res.getString(R.string.call_log_empty)))
    }

    @Test
    fun aCallFromAContactWhoseCallsAreBlockedIsDeclinedUnseen() {
        aliceLogsIn()
        manager.updateConversationCallControl("bob@xmpp.example", false, muteCalls = false, blockCalls = true)
        await(10_000) { manager.getConversationControl("bob@xmpp.example", false).blockCalls }
        val call = bobRuns("talk24-voice-call/start", "target_jid", "alice@xmpp.example")
        bobSends("invite", call)
        assertEquals(call["call_id"], bobAwaits("decline").callId)
        assertEquals("declined", bobRuns("talk24-voice-call/status", "call_id", call.getValue("call_id"))["status"])
        assertEquals(VoiceCallUi(), calls.activeCall.value)
        assertNull(incomingNotification())
        manager.updateConversationCallControl("bob@xmpp.example", false, muteCalls = false, blockCalls = false)
    }
}
