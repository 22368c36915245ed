/*
 * Drives MainActivity under Robolectric through its Compose UI against a running XMPP server. Each
 * test logs in through the login screen, then checks the result both on screen and on the server
 * side. The server-side checks use extra Smack sessions from connect, the app's XmppManager and
 * RosterViewModel, or an HTTP registration call. Every wait idles the main looper inside
 * waitUntil, so that work posted to the main thread runs while the test polls. Nodes are found by
 * localized resource strings. After each test the extra sessions are closed and the app session is
 * forgotten.
 */
package org.zentadex.talk24

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.zentadex.talk24.data.AppDefaults
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.roster.RosterViewModel
import java.util.Collections

/**
 * Settings and admin jobs from the app's start against the local server (stubs/server/start and
 * its mod_talk24_admin stand-in). The admin hub is only for admin@xmpp.example, the account the
 * server's config names as admin.
 */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AdminJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * These are getters, so they are read again on every use and always follow the activity the
     * rule currently holds.
     */
    private val manager get() = (app.activity.application as Talk24App).xmppManager
    private val res get() = app.activity.resources
    /**
     * Sessions the test opened itself, apart from the app's own connection.
     */
    private val others = mutableListOf<XMPPTCPConnection>()

    @After
    fun forgetTheSession() {
        // Each disconnect is wrapped so that one failing close does not skip the other closes or
        // the session reset.
        others.forEach { runCatching { it.disconnect() } }
        app.forgetTheSession()
    }

    /**
     * Types into the first node carrying each label, then waits in two stages. First it waits up
     * to 30 s for the manager to report Authenticated, then up to 15 s for the login button to
     * leave the tree. Callers therefore start on the screen shown after login.
     */
    private fun logIn(user: String, password: String) {
        app.awaitLoginScreen()
        app.onAllNodesWithText(res.getString(R.string.jid_label))[0].performTextInput(user)
        app.onAllNodesWithText(res.getString(R.string.password_label))[0].performTextInput(password)
        app.onAllNodesWithText(res.getString(R.string.login_button))[0].performScrollTo().performClick()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(res.getString(R.string.login_button)).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Matches by substring, so a format string filled with an empty argument, or a URL inside a
     * longer line, still matches. awaitNoText matches exact text only.
     */
    private fun awaitText(text: String, timeout: Long = 15_000) =
        app.waitUntil(timeout) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitNoText(text: String) =
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for an enabled, clickable node with exactly this text. A failed scroll is ignored and
     * the click still goes ahead.
     */
    private fun click(text: String) {
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasText(text) and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val node = app.onAllNodes(hasText(text) and hasClickAction() and isEnabled())[0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Unlike click, this neither waits nor requires a click action, so the first node with this
     * text must already be in the tree.
     */
    private fun clickFirst(text: String) = app.onAllNodesWithText(text)[0].performScrollTo().performClick()

    /**
     * The provider is scoped to the activity, so repeated reads return the same instance while
     * that activity lives.
     */
    private val rosterViewModel get() = ViewModelProvider(app.activity)[RosterViewModel::class.java]

    /** Opens the roster's overflow menu (the top bar's end-most button) and picks the entry with [label]. */
    private fun openRosterMenu(label: Int) {
        // Finds the button by position: among clickable nodes whose top lies within 200 px of the
        // root's top, the one with the largest endOf value is chosen.
        val menuButton = app.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < 200f }
            .maxBy { app.endOf(it) }
        // Clicks exactly the node chosen above by matching its semantics id.
        app.onNode(SemanticsMatcher("roster menu") { it.id == menuButton.id }).performClick()
        // Requiring a popup ancestor limits the match to the opened menu, so another node with the
        // same label outside the menu is not picked.
        val entry = hasText(res.getString(label)) and hasClickAction() and hasAnyAncestor(isPopup())
        app.waitUntil(5_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(entry).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(entry).performClick()
    }

    private fun openSettings() {
        openRosterMenu(R.string.settings_title)
        awaitText(res.getString(R.string.settings_title))
    }

    private fun openAdminHub() {
        // The roster checks three times after login; a slow first answer is checked again as the
        // profile refresh does.
        repeat(4) {
            // Each of the four rounds waits up to 10 s. A timeout throws, runCatching turns it
            // into a failure, and the check is requested again. The worst case is about 40 s
            // before the final wait below.
            if (!rosterViewModel.hasAdminPermissions) {
                runCatching { app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rosterViewModel.hasAdminPermissions } }
                    .onFailure { rosterViewModel.checkAdminPermissions() }
            }
        }
        // This last wait is not caught, so if admin rights never appear the test fails here rather
        // than at the menu.
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rosterViewModel.hasAdminPermissions }
        openRosterMenu(R.string.account_server_management_title)
        awaitText(res.getString(R.string.tab_admin))
    }

    /** Scrolls the screen's lazy list until a row matching [matcher] is composed. */
    private fun awaitInList(matcher: SemanticsMatcher) = app.waitUntil(20_000) {
        // Each try scrolls the first scrollable container towards a matching node.
        // performScrollToNode throws while no node matches, and that failure counts as not yet, so
        // the wait retries until 20 s have passed.
        runCatching { app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher) }.isSuccess
    }

    private fun back() = app.onAllNodes(hasContentDescription(res.getString(R.string.back)) and hasClickAction())[0].performClick()

    /**
     * The session is added to others before connecting and logging in, so one that fails to log in
     * is still closed in cleanup.
     */
    private fun connect(user: String, password: String, resource: String): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setPort(5222)
            .setUsernameAndPassword(user, password)
            .setResource(resource)
            .build()
        return XMPPTCPConnection(config).also { others += it; it.connect().login() }
    }

    /**
     * A single session walks four settings screens in turn and returns to settings with back after
     * each one.
     */
    @Test
    fun changingSettingsReachesTheServerAndTheContacts() {
        // bob's session collects the id of every delivery receipt it receives. The set is
        // synchronized because the listener runs on Smack's threads while the test reads it.
        val bob = connect("bob", "bob-pass-1", "test")
        val receipts = Collections.synchronizedSet(mutableSetOf<String>())
        DeliveryReceiptManager.getInstanceFor(bob).addReceiptReceivedListener { _, _, id, _ -> receipts += id }
        // A second alice session on resource old-phone, opened before the app logs in. The
        // trusted-devices step at the end removes it.
        val oldPhone = connect("alice", "alice-pass-1", "old-phone")
        // Only the app may answer bob's receipt requests.
        DeliveryReceiptManager.getInstanceFor(oldPhone).autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.disabled
        logIn("alice@xmpp.example", "alice-pass-1")
        // bob is blocked through the manager rather than the UI, so the blocked list starts with
        // him in it. The wait confirms that blockedJids has caught up.
        manager.blockUser("bob@xmpp.example")
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); "bob@xmpp.example" in manager.blockedJids.value }
        openSettings()

        // The blocked list unblocks bob on the server.
        clickFirst(res.getString(R.string.blocked_users_title))
        awaitText("bob@xmpp.example")
        click(res.getString(R.string.unblock))
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); "bob@xmpp.example" !in manager.blockedJids.value }
        awaitNoText("bob@xmpp.example")
        back()

        // Delivery receipts off: bob's request gets no receipt; on again: it does.
        clickFirst(res.getString(R.string.security_perf_title))
        // Reads the mode from the app's live connection on every call, so it sees the change the
        // switch makes. The call throws if the connection is null.
        val receiptMode = { DeliveryReceiptManager.getInstanceFor(manager.connection!!).autoReceiptMode }
        // Sends a chat message carrying a receipt request to the app's talk24 resource and returns
        // its stanza id. That id is what a receipt for the message carries back to bob's listener.
        fun bobAsks(): String {
            val message = bob.stanzaFactory.buildMessageStanza().to(JidCreate.entityFullFrom("alice@xmpp.example/talk24"))
                .ofType(Message.Type.chat).setBody("receipt?").build()
            DeliveryReceiptRequest.addTo(message)
            bob.sendStanza(message)
            return message.stanzaId
        }
        click(res.getString(R.string.delivery_receipts_label))
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); receiptMode() == DeliveryReceiptManager.AutoReceiptMode.disabled }
        val unanswered = bobAsks()
        // A missing receipt cannot be polled for, so a fixed 3 s sleep gives any receipt time to
        // arrive before absence is asserted.
        Thread.sleep(3_000)
        assertFalse(unanswered in receipts)
        click(res.getString(R.string.delivery_receipts_label))
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); receiptMode() == DeliveryReceiptManager.AutoReceiptMode.always }
        val answered = bobAsks()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); answered in receipts }
        // Beyond the live mode, the switch has to be stored: the first value from settingsFlow
        // must have receipts enabled.
        assertTrue(runBlocking { manager.settingsRepository.settingsFlow.first().enableDeliveryReceipts })
        back()

        // The capabilities list shows what the server's disco advertises.
        clickFirst(res.getString(R.string.server_capabilities_title))
        // mamSupported serves as the sign that the capability results have arrived before the
        // other three flags are read.
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); manager.adminCapabilities.value.mamSupported }
        val caps = manager.adminCapabilities.value
        assertTrue(caps.carbonsSupported && caps.blockingSupported && caps.mucSupported)
        // cap_mam filled with an empty argument leaves its fixed text, which awaitText finds by
        // substring.
        awaitText(res.getString(R.string.cap_mam, ""))
        back()

        // Trusted devices: the other session is listed and removing it ends it.
        clickFirst(res.getString(R.string.trusted_devices_title))
        awaitText("old-phone")
        // Only enabled remove actions are considered, and the first one is clicked. The checks
        // that follow expect that to be old-phone's row.
        app.onAllNodes(hasText(res.getString(R.string.remove_action)) and isEnabled())[0].performScrollTo().performClick()
        // The removal must end the other session on the server. After that, old-phone must leave
        // the list while the app's own talk24 resource stays listed.
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); !oldPhone.isConnected }
        awaitNoText("old-phone")
        awaitText("talk24")
    }

    @Test
    fun aboutShowsTheWebsiteLinks() {
        logIn("alice@xmpp.example", "alice-pass-1")
        openSettings()
        clickFirst(res.getString(R.string.about_title))
        // The expected links are built from the first configured locale's language, so the test
        // follows whichever locale the run uses.
        val language = res.configuration.locales[0].language
        awaitText(AppDefaults.websiteUrl(language))
        awaitText(AppDefaults.privacyUrl(language))
        awaitText(AppDefaults.termsUrl(language))
    }

    @Test
    fun aNormalAccountIsRefusedTheAdminHub() {
        logIn("alice@xmpp.example", "alice-pass-1")
        // The probe the hub and the roster run: the server refuses alice, so no admin entry.
        val probe = CoroutineScope(Dispatchers.IO).async {
            // The command runs on Dispatchers.IO, and runCatching keeps any error as the result.
            // Meanwhile the wait below keeps idling the main looper and polls isCompleted.
            runCatching { manager.executeAdHocCommand("xmpp.example", "talk24-store/permissions") }
        }
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); probe.isCompleted }
        // getCompleted may only be called once the job is done, which the wait above ensures. A
        // failure result means the server refused the command.
        assertTrue(probe.getCompleted().isFailure)
        assertFalse(rosterViewModel.hasAdminPermissions)
    }

    @Test
    fun theAdminSendsAPushCampaign() {
        logIn("admin@xmpp.example", "admin-pass-1")
        openAdminHub()
        click(res.getString(R.string.tab_push))
        // The stand-in has no FCM account, which the status reports.
        awaitText(res.getString(R.string.admin_push_status_missing, "-", "firebase_service_account_missing"))
        // Title and body fields carry the same label text here; the title comes first.
        app.onAllNodes(hasText(res.getString(R.string.admin_push_notification_title)) and hasSetTextAction())[0].performTextInput("Hello")
        // Index 1 picks the second field with this label, which is the body.
        app.onAllNodes(hasText(res.getString(R.string.admin_push_notification_body)) and hasSetTextAction())[1].performTextInput("News")
        // The send button may not be composed yet in the lazy list, so the list is scrolled to it
        // before click waits for it.
        awaitInList(hasText(res.getString(R.string.admin_push_send)))
        click(res.getString(R.string.admin_push_send))
        // Success is read as admin_push_sent_result filled with 0, 0 and 0, scrolled into view
        // within the list.
        awaitInList(hasText(res.getString(R.string.admin_push_sent_result, 0, 0, 0)))
    }

    @Test
    fun theAdminAddsARecommendedCardThatUsersSee() {
        logIn("admin@xmpp.example", "admin-pass-1")
        openAdminHub()
        click(res.getString(R.string.tab_recommended))
        awaitText(res.getString(R.string.admin_recommended_editor_title))
        // Scrolls to the first editable field with the label before typing into it.
        fun field(label: Int, text: String) =
            app.onAllNodes(hasText(res.getString(label)) and hasSetTextAction())[0].performScrollTo().performTextInput(text)
        field(R.string.admin_recommended_hero, "Lobby tonight")
        field(R.string.admin_recommended_image_url, "https://upload.xmpp.example/lobby.png")
        field(R.string.admin_recommended_room, "lobby")
        click(res.getString(R.string.save_button))
        // The saved message is matched by substring, so extra text around it still matches.
        awaitInList(hasText(res.getString(R.string.saved_successfully), substring = true))
        // The open-chats list's own refresh reads the same card.
        rosterViewModel.refreshRecommendations()
        // recommendedCards is polled until the refreshed list holds a card with this hero.
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rosterViewModel.recommendedCards.any { it.hero == "Lobby tonight" } }
        val remove = hasContentDescription(res.getString(R.string.remove_button)) and hasClickAction()
        // The removal check waits until no remove button is left at all, so the list must hold no
        // other removable card.
        app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(remove)
        app.onAllNodes(remove)[0].performClick()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(remove).fetchSemanticsNodes().isEmpty() }
        // A second refresh shows that the removal reached the list the roster reads as well.
        rosterViewModel.refreshRecommendations()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rosterViewModel.recommendedCards.none { it.hero == "Lobby tonight" } }
    }

    @Test
    fun theAdminGrantsAndRevokesARole() {
        logIn("admin@xmpp.example", "admin-pass-1")
        openAdminHub()
        click(res.getString(R.string.platform_roles_add))
        // The add form is ready once a JID field can take text, and its fields are then filled by
        // label.
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasText(res.getString(R.string.field_label_jid)) and hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasText(res.getString(R.string.field_label_jid)) and hasSetTextAction())[0].performTextInput("bob@xmpp.example")
        app.onAllNodes(hasText(res.getString(R.string.field_label_role)) and hasSetTextAction())[0].performTextInput("manager")
        // The node with text send_ads is clicked before saving, and the same text is expected with
        // the saved entry.
        app.onAllNodesWithText("send_ads")[0].performScrollTo().performClick()
        click(res.getString(R.string.save_button))
        awaitInList(hasText("bob@xmpp.example"))
        awaitText("send_ads")
        // The first remove button is expected to belong to bob's row, since awaitNoText then
        // requires his JID to be gone from the screen.
        app.onAllNodes(hasContentDescription(res.getString(R.string.remove_button)) and hasClickAction())[0].performClick()
        awaitNoText("bob@xmpp.example")
    }

    @Test
    fun theAdminRunsAProsodyCommandWithAForm() {
        logIn("admin@xmpp.example", "admin-pass-1")
        openAdminHub()
        click(res.getString(R.string.tab_send))
        click(res.getString(R.string.admin_server_commands))
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Get User Statistics, and Roster size later on, come from the server's command list and
        // result rather than app resources, so they are matched literally.
        app.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("Get User Statistics"))
        click("Get User Statistics")
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasSetTextAction())[0].performTextInput("bob@xmpp.example")
        // The form's bottom-right button completes the command.
        val complete = app.onAllNodes(hasClickAction()).fetchSemanticsNodes().maxBy { it.boundsInRoot.bottom * 10_000 + app.endOf(it) }
        app.onNode(SemanticsMatcher("complete") { it.id == complete.id }).performScrollTo().performClick()
        awaitText("Roster size")
    }

    @Test
    fun deletingTheAccountEndsItOnTheServer() {
        // A fresh name per run from the last eight digits of the clock. For example, 1700000012345
        // gives del12345, so runs do not reuse an earlier account.
        val user = "del" + System.currentTimeMillis() % 100_000_000
        val body = """{"username":"$user","password":"throwaway-pass-1","termsAccepted":true}"""
        // The account is registered over HTTP before the app logs in, and the test stops here
        // unless the call succeeds.
        OkHttpClient().newCall(
            Request.Builder().url("https://chat-service.example/api/account/register")
                .post(body.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { assertTrue(it.isSuccessful) }
        logIn("$user@xmpp.example", "throwaway-pass-1")
        openSettings()
        clickFirst(res.getString(R.string.account_deletion_settings_title))
        app.onAllNodes(hasText(res.getString(R.string.account_deletion_password_label)) and hasSetTextAction())[0]
            .performTextInput("throwaway-pass-1")
        // Deletion takes two clicks: the delete button, then the confirm button.
        click(res.getString(R.string.account_deletion_button))
        click(res.getString(R.string.account_deletion_confirm_button))
        // The login button reappearing shows that the app has ended the session after deletion.
        awaitText(res.getString(R.string.login_button), 20_000)
        // The server deletes the account just after its answer (a login that races the deletion
        // can wait out its reply timeout before the next try is refused).
        app.waitUntil(30_000) { runCatching { connect(user, "throwaway-pass-1", "check").disconnect() }.isFailure }
    }
}
