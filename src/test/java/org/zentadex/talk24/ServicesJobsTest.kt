package org.zentadex.talk24

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import org.jivesoftware.smack.packet.MessageBuilder
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.xdata.FormField
import org.jivesoftware.smackx.xdata.form.Form
import org.json.JSONObject
import org.jivesoftware.smackx.commands.AdHocCommand
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.zentadex.talk24.util.formValue
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.zentadex.talk24.data.XmppManager

/**
 * Service jobs (anonymous chat, e-mail, server announcements) from the app's start against the local
 * server (stubs/server, mod_talk24_services): log in through the login screen, then use the tabs.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ServicesJobsTest {
    private companion object { const val PASSWORD = "anon-pass-1" }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val manager get() = (app.activity.application as Talk24App).xmppManager

    @After
    fun forgetTheSession() = app.forgetTheSession()

    private fun text(id: Int) = app.activity.getString(id)

    private fun awaitText(text: String, timeout: Long = 15_000) =
        app.waitUntil(timeout) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitNoText(text: String) =
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun logIn(user: String, password: String) {
        // After a logout the login screen fills in the last credentials, before or after this
        // typing: replaced, not appended to.
        app.awaitLoginScreen()
        app.onNodeWithText(text(R.string.jid_label)).performTextReplacement(user)
        app.onNodeWithText(text(R.string.password_label)).performTextReplacement(password)
        app.onNodeWithText(text(R.string.login_button)).performScrollTo().performClick()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
    }

    /** A second user as a plain Smack connection. */
    private fun connect(user: String, password: String): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, password)
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setResource("test")
            .build()
        return XMPPTCPConnection(config).apply { connect(); login() }
    }

    @Test
    fun anAdminAnnouncementShowsTheGoldBannerUntilDismissed() {
        logIn("alice@xmpp.example", "alice-pass-1")
        // The listener for server messages is set up at the end of the session's bootstrap.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value != 0L }
        val admin = connect("admin", "admin-pass-1")
        try {
            // mod_announce sends it to every online user as a headline from the server domain.
            admin.sendStanza(
                MessageBuilder.buildMessage().to(JidCreate.from("xmpp.example/announce/online")).setBody("gold Welcome").build()
            )
            awaitText(text(R.string.announcement_gold_title))
            awaitText("Welcome")
            app.onNodeWithText(text(R.string.dismiss_button)).performClick()
            awaitNoText("Welcome")
        } finally {
            admin.disconnect()
        }
    }

    @Test
    fun pastTheDailyLimitTheAnonymousChatShowsTheLimit() {
        logIn("alice@xmpp.example", "alice-pass-1")
        // The server matches only users whose profile has gender, birth date and interests.
        command("alice", "alice-pass-1", "talk24-anon/profile-set",
            mapOf("gender" to "female", "birth_year" to "1995", "birth_month" to "4", "birth_day" to "2", "interests" to "music"))
        openTab(R.string.anon_chat_title)
        awaitText("5/5")
        // Each search counts as one of the day's five attempts; nobody else is waiting.
        repeat(5) {
            app.onNodeWithText(text(R.string.anon_action_start)).performScrollTo().performClick()
            awaitText(text(R.string.anon_action_stop))
            app.onNodeWithText(text(R.string.anon_action_stop)).performScrollTo().performClick()
            awaitText(text(R.string.anon_action_start))
        }
        awaitText("0/5")
        app.onNodeWithText(text(R.string.anon_action_start)).performScrollTo().performClick()
        awaitText(text(R.string.anon_daily_limit_reached))
    }

    @Test
    fun twoUsersArePairedForAnonymousChatAndExchangeMessagesAndAnImageUntilALeaves() {
        // Users of their own, so the daily limit of other tests' users does not count here.
        val a = newUser("anona")
        val b = newUser("anonb")
        val profile = mapOf("gender" to "female", "birth_year" to "1995", "birth_month" to "4", "birth_day" to "2", "interests" to "music")
        command(a, PASSWORD, "talk24-anon/profile-set", profile)
        command(b, PASSWORD, "talk24-anon/profile-set", profile + ("gender" to "male"))
        logIn("$a@xmpp.example", PASSWORD)
        openTab(R.string.anon_chat_title)
        app.onNodeWithText(text(R.string.anon_action_start)).performScrollTo().performClick()
        awaitText(text(R.string.anon_action_stop))
        // B looks for a partner through the same nodes and is paired with the waiting A.
        val peer = connect(b, PASSWORD)
        try {
            val paired = run(peer, "talk24-anon/available", mapOf("language" to "en"))
            assertEquals("true", paired.formValue("matched"))
            awaitText(text(R.string.anon_matched), 20_000)
            app.onAllNodes(hasSetTextAction())[0].performTextInput("hello from A")
            app.onNodeWithContentDescription(text(R.string.send_cd)).performClick()
            // B's status lists A's messages as "id|peer|kind|ms|base64 body".
            fun bSees(kind: String, body: (String) -> Boolean) = app.waitUntil(30_000) {
                ShadowLooper.idleMainLooper()
                run(peer, "talk24-anon/status").fields.first { it.fieldName == "messages" }.valuesAsString
                    .map { it.split("|") }
                    .any { it[1] == "peer" && it[2] == kind && body(String(Base64.getDecoder().decode(it[4]))) }
            }
            bSees("text") { it == "hello from A" }
            run(peer, "talk24-anon/send", mapOf("session_id" to paired.formValue("session_id"), "kind" to "text", "body" to "hi from B"))
            awaitText("hi from B")
            // A picks an image (the picker's answer is the file's Uri); it goes up the server's file share.
            val photo = java.io.File(app.activity.filesDir, "anon-photo.png").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
            app.onNodeWithContentDescription(text(R.string.attach_cd)).performClick()
            app.onNodeWithText(text(R.string.pick_from_gallery)).performClick()
            app.waitForIdle()
            val pick = shadowOf(app.activity).nextStartedActivityForResult
            shadowOf(app.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            bSees("image") { it.startsWith("https://upload.xmpp.example/file_share/") }
            // A leaves; B's session has ended.
            app.onAllNodesWithContentDescription(text(R.string.anon_back_to_random))[0].performClick()
            app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); run(peer, "talk24-anon/status").formValue("matched") == "false" }
        } finally {
            run(peer, "talk24-anon/leave")
            peer.disconnect()
        }
    }

    /** Runs [node] on [connection], answering its form (if it has one) with [answers]; the result form. */
    private fun run(connection: XMPPTCPConnection, node: String, answers: Map<String, String> = emptyMap()): DataForm {
        val command = AdHocCommandManager.getAddHocCommandsManager(connection).getRemoteCommand(JidCreate.from("xmpp.example"), node)
        command.execute()
        if (command.status == AdHocCommand.Status.executing) {
            command.complete(Form(command.form).fillableForm.apply { answers.forEach { (k, v) -> setAnswer(k, v) } })
        }
        return command.form
    }

    /** A new account through the account API. */
    private fun newUser(prefix: String): String {
        val user = prefix + System.nanoTime() % 1_000_000_000
        val http = URL("https://messenger.example/api/account/register").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(JSONObject().put("username", user).put("password", PASSWORD).put("termsAccepted", true).toString().toByteArray()) }
        assertEquals(200, http.responseCode)
        return user
    }

    /** Runs an ad-hoc command of the server as [user] from a connection of its own. */
    private fun command(user: String, password: String, node: String, answers: Map<String, String>) {
        val connection = connect(user, password)
        try {
            val command = AdHocCommandManager.getAddHocCommandsManager(connection)
                .getRemoteCommand(JidCreate.from("xmpp.example"), node)
            command.execute()
            val form = Form(command.form).fillableForm
            answers.forEach { (name, value) ->
                if (form.getField(name).type == FormField.Type.list_multi) form.setAnswer(name, listOf(value)) else form.setAnswer(name, value)
            }
            command.complete(form)
        } finally {
            connection.disconnect()
        }
    }

    /** The store stand-in's test-only credit (admin) to [user]'s wallet. */
    private fun credit(user: String, amount: Int) =
        command("admin", "admin-pass-1", "talk24-store/test-credit", mapOf("user" to user, "amount" to "$amount", "target" to "wallet"))

    /** A tab of the bottom bar, found by its icon's label. */
    private fun openTab(label: Int) {
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(text(label)).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription(text(label)).performClick()
    }

    private fun openMailTab() = openTab(R.string.mail_title)

    private fun field(label: Int) = app.onNode(hasSetTextAction() and hasText(text(label)))

    @Test
    fun withABoughtMailboxAUserMailsAnAttachmentThatTheOtherReads() {
        // Users of their own, each credited with a mailbox's price. The reader buys it with the
        // store's command; the sender in the app's store, opened from the mail tab.
        val sender = newUser("mails")
        val reader = newUser("mailr")
        listOf(sender, reader).forEach { credit(it, 120) }
        command(reader, PASSWORD, "talk24-store/buy-email", mapOf("product_id" to "email_monthly_1mo"))
        logIn("$sender@xmpp.example", PASSWORD)
        openMailTab()
        awaitText(text(R.string.mail_open_store_button), 30_000)
        app.onNodeWithText(text(R.string.mail_open_store_button)).performClick()
        app.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            app.onAllNodesWithText(text(R.string.store_email_products_title), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        app.onNodeWithText(text(R.string.store_email_products_title), substring = true).performSemanticsAction(SemanticsActions.OnClick)
        awaitText(text(R.string.store_buy_button), 30_000)
        app.onNodeWithText(text(R.string.store_buy_button)).performClick()
        app.onNodeWithText(text(R.string.store_confirm_buy)).performClick()
        awaitText(text(R.string.store_purchase_notice), 30_000)
        // Back from the store and the mail screen; the mail tab opened again reads the mailbox.
        repeat(2) { app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() } }
        openMailTab()
        awaitText("Inbox", 30_000)
        app.onNodeWithText(text(R.string.mail_compose_button), useUnmergedTree = true).performClick()
        // The file picker's answer, as Android would deliver it.
        fun pick(uri: Uri) {
            app.onNodeWithText(text(R.string.mail_attach_file_button)).performScrollTo().performClick()
            app.waitForIdle()
            val picker = shadowOf(app.activity).nextStartedActivityForResult
            app.activity.runOnUiThread {
                shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        // A long video, whose provider tells its size, is refused without being read.
        val video = java.io.File(app.activity.cacheDir, "long.mp4")
        java.io.RandomAccessFile(video, "rw").use { it.setLength(3L shl 30) }
        org.robolectric.Robolectric.setupContentProvider(PickedDocumentProvider::class.java, "documents.example")
        pick(Uri.parse("content://documents.example/long.mp4"))
        awaitText(text(R.string.mail_attachment_too_large))
        video.delete()
        app.onNodeWithText(text(R.string.retry_button)).performClick()
        awaitText(text(R.string.mail_attach_file_button))
        field(R.string.mail_recipient_label).performTextInput("$reader@xmpp.example")
        field(R.string.mail_subject_label).performTextInput("Hello Bob")
        field(R.string.mail_body_hint).performTextInput("See the attached notes.")
        val file = java.io.File(app.activity.cacheDir, "notes.txt").apply { writeText("notes for bob") }
        pick(Uri.fromFile(file))
        awaitText("notes.txt (13 B)")
        app.onNodeWithText(text(R.string.mail_send_button)).performScrollTo().performClick()
        awaitNoText(text(R.string.mail_send_button))

        manager.logout()
        awaitText(text(R.string.login_button))
        logIn("$reader@xmpp.example", PASSWORD)
        openMailTab()
        awaitText("Hello Bob", 30_000)
        app.onNodeWithText("Hello Bob").performClick()
        awaitText("See the attached notes.", 30_000)
    }

    @Test
    fun withoutMailTheSubscriptionRequiredViewShows() {
        logIn("admin@xmpp.example", "admin-pass-1")
        openMailTab()
        awaitText(text(R.string.mail_subscription_required_body), 30_000)
    }
}

/** A documents app's provider, which a picked document comes from: it tells the file's size and opens it. */
class PickedDocumentProvider : android.content.ContentProvider() {
    private fun file(uri: Uri) = java.io.File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        android.database.MatrixCursor(projection).apply {
            addRow(projection!!.map { if (it == android.provider.OpenableColumns.SIZE) file(uri).length() else file(uri).name })
        }
    override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor =
        android.os.ParcelFileDescriptor.open(file(uri), android.os.ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "video/mp4"
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<out String>?) = 0
}
