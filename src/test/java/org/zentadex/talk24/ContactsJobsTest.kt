package org.zentadex.talk24

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jivesoftware.smackx.xdata.form.Form
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.Shadows.shadowOf
import org.zentadex.talk24.data.XmppManager

/**
 * Contacts and profile jobs from the app's start against the local server: each test logs a fresh
 * account in through the login screen; the other side is a plain Smack connection.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    val app get() = compose

    /** The app's user: a new account, signed in before, so the app starts by logging it in. */
    private lateinit var a: String

    /** The camera is a device the scanner asks for; here it is granted before the app starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestWatcher() {
        override fun starting(description: Description) {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
            a = newUser("a")
            runBlocking {
                (context as Talk24App).settingsRepository.updateLoginCredentials(a, PASSWORD)
                context.settingsRepository.setAutoLogin(true)
            }
        }
    }).around(compose)

    /** Clicks through the node's click action, wherever the small test screen placed it. */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    private val manager get() = (app.activity.application as Talk24App).xmppManager
    private val res get() = app.activity.resources
    private val peers = mutableListOf<XMPPTCPConnection>()

    /** Through TestSupport, which keeps the main looper going: a profile save may still be writing the settings there. */
    @After
    fun forgetTheSession() {
        peers.forEach { it.disconnect() }
        app.forgetTheSession()
    }

    /** A new account through the account API, so tests share no roster or password. */
    private fun newUser(prefix: String): String {
        val user = prefix + System.nanoTime() % 1_000_000_000
        val http = URL("https://messenger.example/api/account/register").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(JSONObject().put("username", user).put("password", PASSWORD).put("termsAccepted", true).toString().toByteArray()) }
        assertEquals(200, http.responseCode)
        return "$user@xmpp.example"
    }

    private fun peer(jid: String, password: String = PASSWORD, acceptAll: Boolean = true): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setUsernameAndPassword(jid.substringBefore('@'), password)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
            .build()
        val conn = XMPPTCPConnection(config)
        if (acceptAll) Roster.getInstanceFor(conn).subscriptionMode = Roster.SubscriptionMode.accept_all
        conn.connect().login()
        peers += conn
        return conn
    }

    private fun awaitSession() {
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); manager.connectionState.value == XmppManager.ConnectionState.Authenticated }
        // The session's listeners (subscription requests among them) are set up by its bootstrap.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
    }

    private fun awaitText(text: String, timeout: Long = 15_000) =
        app.waitUntil(timeout) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The contact as the app's roster holds it (the roster flow builds its lists from the same entries). */
    private fun contactOf(jid: String) = manager.rosterHandler.getContact(jid)

    /** Makes [a] (the app's user) and [b] contacts of each other, as a setup step. */
    private fun befriend(b: String) {
        manager.addContact(b, null)
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); contactOf(b)?.presenceType == Presence.Type.available }
    }

    /** The button without text or description lowest on screen: the roster's floating add button. */
    private val unlabelled = hasClickAction() and SemanticsMatcher("no text") {
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() && it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    private fun unlabelledButton(pick: (List<SemanticsNode>) -> SemanticsNode): SemanticsNodeInteraction {
        val chosen = pick(app.onAllNodes(unlabelled).fetchSemanticsNodes())
        return app.onNode(SemanticsMatcher("node ${chosen.id}") { it.id == chosen.id })
    }

    /**
     * The top bar's end-most button (edit, then save on the profile). Nodes scrolled out of view
     * have empty bounds at the origin, such as the avatar badge once the profile scrolled to a lower field.
     */
    private fun topEnd() = unlabelledButton { n -> n.filter { it.boundsInRoot.width > 0 }.minBy { it.boundsInRoot.top * 10_000 - app.endOf(it) } }

    private fun lowestUnlabelledButton() = unlabelledButton { n -> n.maxBy { it.boundsInRoot.bottom * 10_000 + app.endOf(it) } }

    /** From the open chats page: the add button leads to the contacts page, then [b]'s row, then its details. */
    private fun openDetailsOf(b: String) {
        val name = b.substringBefore('@')
        lowestUnlabelledButton().click()
        awaitText(name)
        app.onAllNodesWithText(name).onFirst().performScrollTo()
        app.onNode(hasClickAction() and hasAnyAncestor(hasText(name))).click()
        app.onNodeWithText(res.getString(R.string.details_button)).click()
    }

    /** Scrolls whichever list holds the node with [text] to it, then clicks it. */
    private fun scrollToAndClick(text: String) {
        val lists = app.onAllNodes(hasScrollToNodeAction())
        (0 until lists.fetchSemanticsNodes().size).forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        app.onNodeWithText(text).click()
    }

    private fun openMyProfile() {
        app.onNode(hasContentDescription(res.getString(R.string.my_profile_title)) and hasClickAction()).click()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasContentDescription(res.getString(R.string.edit_profile_title))).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aRequestIsAcceptedAndBothSeeEachOthersPresence() {
        val b = newUser("cb")
        awaitSession()
        val bob = peer(b)
        Roster.getInstanceFor(bob).createItemAndRequestSubscription(JidCreate.bareFrom(a), "a", null)
        // The request badge's button, then the dialog's accept.
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasContentDescriptionExactly("") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onAllNodes(hasContentDescriptionExactly("") and hasClickAction()).onFirst().click()
        awaitText(b)
        app.onNodeWithText(res.getString(R.string.accept_button)).click()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); contactOf(b)?.presenceType == Presence.Type.available }
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); Roster.getInstanceFor(bob).getPresence(JidCreate.bareFrom(a)).isAvailable }
        assertTrue(manager.subscriptionRequests.value.isEmpty())
    }

    @Test
    fun contactDetailsShowTheLevelMuteAndRemove() {
        val b = newUser("db")
        // The store stand-in credits b's wallet through its test-only command: 400 credited is level 5.
        val admin = peer("admin@xmpp.example", "admin-pass-1", acceptAll = false)
        val command = AdHocCommandManager.getAddHocCommandsManager(admin).getRemoteCommand(JidCreate.from("xmpp.example"), "talk24-store/test-credit")
        command.execute()
        command.execute(Form(command.form).fillableForm.apply { setAnswer("user", b); setAnswer("amount", "400"); setAnswer("target", "wallet") })
        awaitSession()
        peer(b)
        befriend(b)
        openDetailsOf(b)
        awaitText(res.getString(R.string.level_badge_short, 5))

        scrollToAndClick(res.getString(R.string.mute_messages_label))
        app.waitUntil(10_000) { ShadowLooper.idleMainLooper(); manager.getConversationControl(b, false).muteMessages }

        scrollToAndClick(res.getString(R.string.remove_contact_button))
        app.onAllNodesWithText(res.getString(R.string.remove_contact_button)).onLast().click()
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); contactOf(b) == null }
    }

    @Test
    fun blockingAContactHidesOurPresenceUntilUnblocked() {
        val b = newUser("bb")
        awaitSession()
        val bob = peer(b)
        befriend(b)
        Roster.getInstanceFor(bob).createItemAndRequestSubscription(JidCreate.bareFrom(a), "a", null)
        val seenByBob = { Roster.getInstanceFor(bob).getPresence(JidCreate.bareFrom(a)).isAvailable }
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); seenByBob() }
        openDetailsOf(b)
        scrollToAndClick(res.getString(R.string.block_user_button))
        awaitText(res.getString(R.string.unblock_user_button))
        assertEquals(setOf(b), manager.blockedJids.value)
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); !seenByBob() }
        scrollToAndClick(res.getString(R.string.unblock_user_button))
        awaitText(res.getString(R.string.block_user_button))
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); seenByBob() }
    }

    @Test
    fun theStatusSetOnTheProfileReachesTheContact() {
        val b = newUser("sb")
        awaitSession()
        val bob = peer(b)
        // Every presence B gets: the save's own profile refresh follows the chosen status.
        val presences = CopyOnWriteArrayList<Presence>()
        bob.addAsyncStanzaListener({ presences.add(it as Presence) }, StanzaTypeFilter.PRESENCE)
        befriend(b)
        Roster.getInstanceFor(bob).createItemAndRequestSubscription(JidCreate.bareFrom(a), "a", null)
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); Roster.getInstanceFor(bob).getPresence(JidCreate.bareFrom(a)).isAvailable }
        openMyProfile()
        app.onNode(hasContentDescription(res.getString(R.string.edit_profile_title))).click()
        awaitText(res.getString(R.string.profile_about_title))
        topEnd().click()
        app.onNodeWithText(res.getString(R.string.mode_away)).click()
        // The field starts with the status last set on this device, whoever set it.
        app.onNodeWithText(res.getString(R.string.status_text_label)).performTextReplacement("lunch")
        val language = manager.currentSettingsSnapshot().uiLanguage
        topEnd().click()
        app.waitUntil(15_000) {
            ShadowLooper.idleMainLooper()
            presences.any { it.from?.asBareJid() == JidCreate.bareFrom(a) && it.mode == Presence.Mode.away && it.status == "lunch" }
        }
        // The save ends with that refresh, which keeps the chosen status; the session is closed only
        // after it. The app's language stays.
        fun fromA() = presences.filter { it.from?.asBareJid() == JidCreate.bareFrom(a) }
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); fromA().count { it.status == "lunch" } >= 2 }
        app.offMain { delay(1_000) }
        assertEquals(Presence.Mode.away to "lunch", fromA().last().let { it.mode to it.status })
        assertEquals("away" to "lunch", manager.currentSettingsSnapshot().let { it.lastPresenceMode to it.lastStatusText })
        assertEquals(language, manager.currentSettingsSnapshot().uiLanguage)
    }

    @Test
    fun aNewPasswordFromTheProfileReplacesTheOld() {
        awaitSession()
        openMyProfile()
        app.onNode(hasContentDescription(res.getString(R.string.edit_profile_title))).click()
        awaitText(res.getString(R.string.profile_about_title))
        // The account card's first button opens the password dialog.
        val emptyLabel = hasClickAction() and SemanticsMatcher("empty label") { it.config.getOrNull(SemanticsProperties.Text)?.map { t -> t.text } == listOf("") }
        app.onAllNodes(emptyLabel).onFirst().performScrollTo().click()
        app.onNodeWithText(res.getString(R.string.current_password_label)).performTextInput(PASSWORD)
        app.onNodeWithText(res.getString(R.string.new_password_label)).performTextInput("new-secret-77")
        app.onNodeWithText(res.getString(R.string.confirm_new_password_label)).performTextInput("new-secret-77")
        app.onNodeWithText(res.getString(R.string.save_button)).click()
        awaitText(res.getString(R.string.password_change_success), 20_000)
        assertTrue(runCatching { peer(a) }.isFailure)
        assertTrue(peer(a, "new-secret-77").isAuthenticated)
    }

    @Test
    fun theHubShowsTheLevelTheQrAddressAndTheRecords() {
        awaitSession()
        openMyProfile()
        // An unfunded wallet: the store stand-in answers the first level.
        awaitText(res.getString(R.string.level_card_value, "1", res.getString(R.string.level_tier_bronze)))
        app.onNode(hasContentDescription(res.getString(R.string.my_profile_qr_title))).click()
        awaitText("xmpp:$a")
        app.onNode(hasContentDescriptionExactly("xmpp:$a")).assertExists()
        app.onNodeWithText(res.getString(R.string.close)).click()
        scrollToAndClick(res.getString(R.string.my_profile_view_records))
        awaitText(res.getString(R.string.profile_records_empty_title))
    }

    @Test
    fun aScannedAddressFillsTheAddDialogAndAddsTheContact() {
        val b = newUser("qb")
        awaitSession()
        val bob = peer(b)
        // From the open chats page the add button leads to the contacts page, where it adds.
        lowestUnlabelledButton().click()
        app.waitForIdle()
        lowestUnlabelledButton().click()
        app.onNodeWithText(res.getString(R.string.open_camera)).click()
        // The camera's decoded text arrives through the scanner's entry field.
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("xmpp:$b")
        app.onNodeWithText(res.getString(R.string.ok_button)).click()
        awaitText(res.getString(R.string.add_button))
        app.onNode(hasText(b) and SemanticsMatcher("editable") { it.config.contains(SemanticsActions.SetText) }).assertExists()
        app.onNodeWithText(res.getString(R.string.add_button)).click()
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); contactOf(b)?.presenceType == Presence.Type.available }
        assertTrue(Roster.getInstanceFor(bob).getEntry(JidCreate.bareFrom(a))?.canSeeMyPresence() == true)
    }

    @Test
    fun theNicknameBioAndAvatarSetOnTheProfileReachTheContact() {
        val b = newUser("pb")
        awaitSession()
        val cards = VCardManager.getInstanceFor(peer(b))
        val cardOfA = { cards.loadVCard(JidCreate.entityBareFrom(a)) }
        openMyProfile()
        app.onNode(hasContentDescription(res.getString(R.string.edit_profile_title))).click()
        awaitText(res.getString(R.string.profile_about_title))
        topEnd().click()
        // The first field is the nickname's (it shows no label).
        app.onAllNodes(hasSetTextAction())[0].performTextReplacement("Tea Lover")
        app.onNodeWithText(res.getString(R.string.bio_label)).performTextInput("likes tea")
        topEnd().click()
        awaitText("likes tea")
        assertEquals("likes tea", cardOfA().getField("DESC"))
        assertEquals("Tea Lover", cardOfA().nickName)
        // The save also stores the profile's language; where that changed it, the activity is recreated (LanguageRecreate).
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); manager.currentSettingsSnapshot().uiLanguage == app.activity.resources.configuration.locales[0].language }
        awaitText(res.getString(R.string.profile_about_title))
        topEnd().click()
        // The avatar badge (no role, unlike the top bar's buttons) opens the picker; its result is a chosen file.
        unlabelledButton { n -> n.first { SemanticsProperties.Role !in it.config } }.click()
        val picture = File.createTempFile("avatar", ".png")
        picture.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = shadowOf(app.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); cardOfA().avatar?.contentEquals(picture.readBytes()) == true }
        // The save is over once the profile draws the new picture (named after the nickname).
        app.waitUntil(15_000) { ShadowLooper.idleMainLooper(); app.onAllNodes(hasContentDescriptionExactly("Tea Lover")).fetchSemanticsNodes().isNotEmpty() }
        assertEquals("likes tea", cardOfA().getField("DESC"))
    }

    private companion object {
        const val PASSWORD = "secret-pass-9"
    }
}
