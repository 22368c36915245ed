package org.zentadex.talk24

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.xdata.form.Form
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.room.controllers.RoomBooleanActionExecutor
import org.zentadex.talk24.ui.room.controllers.RoomConfigController
import org.zentadex.talk24.ui.room.controllers.RoomModerationController
import org.zentadex.talk24.ui.room.controllers.RoomSubjectController
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.store.StoreUiState
import org.zentadex.talk24.ui.store.StoreViewModel

/**
 * Room (MUC) jobs from the app's start against the local server's MUC service
 * (conference.xmpp.example) and its room stand-in (mod_talk24_rooms). Alice uses the app; bob
 * and carol (made through the account API) are plain Smack connections. The room directory and config screens sit on the chat
 * screen's ChatViewModel, so their controllers are driven here as that view model would.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RoomsJobsTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    private val manager get() = (app.activity.application as Talk24App).xmppManager
    private val res get() = app.activity.resources
    private val peers = CopyOnWriteArrayList<XMPPTCPConnection>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val statuses = CopyOnWriteArrayList<String?>()

    @org.junit.Before
    fun showTheAppLog() {
        org.robolectric.shadows.ShadowLog.stream = System.out
    }

    @After
    fun forgetTheSession() {
        scope.cancel()
        peers.forEach { runCatching { it.disconnect() } }
        val session = manager.connection
        app.forgetTheSession()
        runCatching { session?.disconnect() }
    }

    private fun logInAsAlice() {
        val jidLabel = res.getString(R.string.jid_label)
        // A session an earlier test in this JVM left behind can log in again at start; end it so
        // this test starts from the login screen.
        if (runCatching { app.waitUntil(5_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(jidLabel).fetchSemanticsNodes().isNotEmpty() } }.isFailure) {
            manager.logout()
            app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(jidLabel).fetchSemanticsNodes().isNotEmpty() }
        }
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextReplacement("alice@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextReplacement("alice-pass-1")
        app.onNodeWithText(res.getString(R.string.login_button)).performScrollTo().performClick()
        app.waitUntil(30_000) {
            manager.connectionState.value == XmppManager.ConnectionState.Authenticated && manager.connection?.isAuthenticated == true
        }
    }

    private fun peer(user: String, resource: String = "smack"): XMPPTCPConnection {
        val config = XMPPTCPConnectionConfiguration.builder()
            .setUsernameAndPassword(user, "$user-pass-1")
            .setXmppDomain("xmpp.example")
            .setHostAddress(InetAddress.getByName("xmpp.example"))
            .setPort(5222)
            .setResource(resource)
            .build()
        return XMPPTCPConnection(config).apply { connect(); login(); peers += this }
    }

    /** A third account, made through the account API as the register screen does. */
    private fun carol(resource: String = "smack"): XMPPTCPConnection {
        val http = java.net.URL("https://accounts.example/api/account/register").openConnection() as java.net.HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write("""{"username":"carol","password":"carol-pass-1","termsAccepted":true}""".toByteArray()) }
        assertTrue(http.responseCode == 200 || http.responseCode == 409)
        return peer("carol", resource)
    }

    private fun muc(connection: XMPPTCPConnection, room: String): MultiUserChat =
        MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(JidCreate.entityBareFrom(room))

    /** A new public room owned by [connection], listed by the service; its JID is unique per run. */
    private fun createRoom(connection: XMPPTCPConnection, prefix: String, nick: String): MultiUserChat {
        val room = muc(connection, "$prefix${System.nanoTime() % 1_000_000_000}@conference.xmpp.example")
        room.create(Resourcepart.from(nick))
        val config = room.configurationForm.fillableForm
        config.setAnswer("muc#roomconfig_publicroom", true)
        room.sendConfigurationForm(config)
        return room
    }

    private fun nicks(room: MultiUserChat) = room.occupants.map { it.resourceOrEmpty.toString() }

    private fun rosterViewModel() = ViewModelProvider(app.activity)[RosterViewModel::class.java]

    private fun awaitText(text: String) =
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** What a notification or deep link does: the activity's incoming intent with a route. */
    private fun openRoute(route: String) = app.runOnUiThread {
        app.activity.incomingIntents.tryEmit(Intent().putExtra("EXTRA_ROUTE", route))
    }

    /** Joins through the Rooms tab's view model as its Join action does. */
    private fun joinFromRoomsTab(roomJid: String, nickname: String?): String {
        var joined: String? = null
        app.runOnUiThread { rosterViewModel().joinDiscoveredRoom(roomJid, nickname) { joined = it } }
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); joined != null || rosterViewModel().roomJoinError != null }
        assertEquals(null, rosterViewModel().roomJoinError)
        return joined!!
    }

    /** An admin-only command of the stand-ins, run by the server's admin. */
    private fun adminCommand(node: String, answers: Map<String, String>) {
        val command = AdHocCommandManager.getAddHocCommandsManager(peer("admin"))
            .getRemoteCommand(JidCreate.from("xmpp.example"), node)
        command.execute()
        val form = Form(command.form).fillableForm
        answers.forEach { (name, value) -> form.setAnswer(name, value) }
        command.complete(form)
    }

    private fun grant(roomJid: String, feature: String) =
        adminCommand("talk24-room-test/grant", mapOf("room_jid" to roomJid, "feature" to feature))

    private fun awaitStatus(status: String) {
        // Ad-hoc commands run one at a time, behind the app's own background commands.
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); status in statuses }
    }

    private fun moderation(roomJid: String) = RoomModerationController(
        scope, manager, roomJid, true, RoomBooleanActionExecutor(scope) { statuses += it },
    )

    /** A room bob creates and hands to alice as owner, joined by alice from the Rooms tab. */
    private fun aliceOwnedRoom(prefix: String): MultiUserChat {
        val bob = peer("bob")
        val room = createRoom(bob, prefix, "bob")
        room.grantOwnership(JidCreate.entityBareFrom("alice@xmpp.example"))
        logInAsAlice()
        joinFromRoomsTab(room.room.toString(), "alice")
        return room
    }

    @Test
    fun moderateARoom() {
        val room = aliceOwnedRoom("court")
        val roomJid = room.room.toString()
        val carol = carol()
        val carolRoom = muc(carol, roomJid).apply { join(Resourcepart.from("carol")) }
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); nicks(room).size == 3 }
        val controller = moderation(roomJid)
        controller.grantAdmin("bob@xmpp.example")
        awaitStatus("ok_grant_admin")
        assertTrue(room.admins.any { it.jid.toString() == "bob@xmpp.example" })
        kickFromTheDrawer(roomJid, "carol")
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); !carolRoom.isJoined }
        controller.banParticipant("carol@xmpp.example")
        awaitStatus("ok_ban")
        val refused = runCatching { carolRoom.join(Resourcepart.from("carol")) }.exceptionOrNull()
        assertTrue(refused is XMPPException.XMPPErrorException)
        controller.unbanParticipant("carol@xmpp.example")
        awaitStatus("ok_unban")
        carolRoom.join(Resourcepart.from("carol"))
    }

    @Test
    fun kickAMemberFromTheMembersTab() {
        val room = aliceOwnedRoom("hall")
        val roomJid = room.room.toString()
        room.grantMembership(JidCreate.entityBareFrom("carol@xmpp.example"))
        val carolRoom = muc(carol(), roomJid).apply { join(Resourcepart.from("carol")) }
        openRoute("room-occupants/${android.net.Uri.encode(roomJid)}")
        clickText(res.getString(R.string.members_tab))
        // carol is both a member and in the room: her row's Kick reaches her once the occupants have loaded.
        app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            runCatching { app.onAllNodesWithText("Kick").filter(hasClickAction())[0].performClick() }
            Thread.sleep(1_000)
            ShadowLooper.idleMainLooper()
            !carolRoom.isJoined
        }
    }

    @Test
    fun inviteFromTheRoomDirectory() {
        val room = aliceOwnedRoom("porch")
        val roomJid = room.room.toString()
        val invitations = LinkedBlockingQueue<String>()
        MultiUserChatManager.getInstanceFor(carol()).addInvitationListener { _, invited, _, _, _, _, _ ->
            invitations += invited.room.toString()
        }
        openRoute("room-occupants/${android.net.Uri.encode(roomJid)}")
        awaitText(res.getString(R.string.room_management_title))
        // The top bar's actions carry no text: after back and the nickname's edit comes invite.
        val title = app.onNodeWithText(res.getString(R.string.room_management_title)).fetchSemanticsNode()
        val invite = app.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top < title.boundsInRoot.bottom }.sortedBy { app.startOf(it) }[2]
        app.onNode(SemanticsMatcher("invite") { it.id == invite.id }).performClick()
        val field = app.onNode(hasSetTextAction() and hasText(res.getString(R.string.invite_users_hint)))
        fun typed() = field.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        field.performTextInput("carol;")
        // Backspace twice takes the separator the field wrote back as ", ".
        repeat(2) { field.performTextReplacement(typed().dropLast(1)) }
        assertEquals("carol", typed())
        app.onNode(hasText(res.getString(R.string.invite)) and hasClickAction() and !hasSetTextAction() and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(roomJid, invitations.poll(60, TimeUnit.SECONDS))
    }

    /** Kicks [nick] from its details, opened from the room chat's occupants drawer. */
    private fun kickFromTheDrawer(roomJid: String, nick: String) {
        openRoomChat(roomJid)
        app.onNodeWithContentDescription("More options").performClick()
        clickText("View contact info")
        clickText(nick)
        // The details screen's actions panel lies below its hero: clickText scrolls it into view.
        clickText(res.getString(R.string.kick_button))
    }

    @Test
    fun viewARoomProfile() {
        val bob = peer("bob")
        val room = createRoom(bob, "gallery", "bob")
        val roomJid = room.room.toString()
        muc(carol(), roomJid).join(Resourcepart.from("carol"))
        logInAsAlice()
        openRoute("room-profile/${android.net.Uri.encode(roomJid)}?title=")
        awaitText(res.getString(R.string.room_profile_tab))
        // The disco name (the room's node) with the room's JID and its occupants, bob and carol.
        awaitText(roomJid)
        awaitText(room.room.localpart.toString())
        awaitText(res.getString(R.string.occupants_cd))
        awaitText("2")
    }

    @Test
    fun chatInARoom() {
        val bob = peer("bob")
        val room = createRoom(bob, "cafe", "bob")
        val roomJid = room.room.toString()
        val heard = LinkedBlockingQueue<String>()
        room.addMessageListener { message -> if (message.from.resourceOrEmpty.toString().startsWith("alice_")) message.body?.let(heard::add) }
        // Another occupant already holds the nickname alice asks for: the join retries with a suffix.
        val carolRoom = muc(carol(), roomJid).apply { join(Resourcepart.from("alice")) }
        logInAsAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        joinFromRoomsTab(roomJid, "alice")
        assertTrue(nicks(room).any { Regex("alice_\\d+").matches(it) })
        openRoomChat(roomJid)
        // bob says it again until it shows (the app's room listeners may attach a little later).
        app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            if (app.onAllNodesWithText("hello from bob").fetchSemanticsNodes().isEmpty()) room.sendMessage("hello from bob")
            Thread.sleep(500)
            ShadowLooper.idleMainLooper()
            scrollListsTo("hello from bob")
            app.onAllNodesWithText("hello from bob").fetchSemanticsNodes().isNotEmpty()
        }
        app.onAllNodes(hasSetTextAction())[0].performTextInput("hello from alice")
        // Tapping bob's name on his message mentions him in the text being written.
        app.onAllNodes(hasText("bob") and hasClickAction() and hasAnyAncestor(hasText("hello from bob", substring = true)))[0].performClick()
        app.onNodeWithContentDescription(res.getString(R.string.send_cd)).performClick()
        // Waiting through the rule keeps the main looper going while the send runs.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); heard.isNotEmpty() }
        assertEquals("hello from alice @bob:", heard.poll().trim())
        // Another occupant says what bob said: both messages show.
        carolRoom.sendMessage("hello from bob")
        app.waitUntil(30_000) {
            ShadowLooper.idleMainLooper()
            scrollListsTo("hello from bob")
            app.onAllNodesWithText("hello from bob").fetchSemanticsNodes().size == 2
        }
    }

    /** Opens the room's chat as a notification would, and waits for its composer. */
    private fun openRoomChat(roomJid: String) {
        openRoute("muc/${android.net.Uri.encode(roomJid)}")
        val emoji = res.getString(R.string.emoji_picker_cd)
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); app.onAllNodesWithContentDescription(emoji).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun setTheSubjectThenDestroyTheRoom() {
        val room = aliceOwnedRoom("agora")
        val roomJid = room.room.toString()
        // The config screen's subject tab sets it; bob sees it and the room chat shows it.
        openRoute("room-config/${android.net.Uri.encode(roomJid)}")
        app.onAllNodes(hasSetTextAction())[0].performTextReplacement("Tea at five")
        clickText(res.getString(R.string.btn_update_subject))
        awaitText(res.getString(R.string.subject_update_success))
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); room.subject == "Tea at five" }
        openRoomChat(roomJid)
        awaitText(res.getString(R.string.room_subject_announcement))
        awaitText("Tea at five")
        // The owner destroys it: bob is out, the service no longer knows it, alice's list drops it.
        moderation(roomJid).destroyRoom()
        awaitStatus("ok_destroy")
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); !room.isJoined && roomJid !in manager.joinedRoomsJids.value }
        val gone = runCatching { ServiceDiscoveryManager.getInstanceFor(peers.first()).discoverInfo(room.room) }.exceptionOrNull()
        assertTrue(gone is XMPPException.XMPPErrorException)
    }

    /** A lazy list composes only the rows in view: scrolls any list to a row showing [text]. */
    private fun scrollListsTo(text: String) {
        val lists = app.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
    }

    /** Clicks the clickable node showing [text] (a dialog's title may show the same text). */
    private fun clickText(text: String) {
        runCatching {
            app.waitUntil(30_000) {
                ShadowLooper.idleMainLooper()
                scrollListsTo(text)
                app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
            }
        }
        awaitText(text)
        val node = app.onAllNodesWithText(text).filter(hasClickAction())[0]
        // The screen is small: a tab or list row may first need scrolling into view.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    @Test
    fun joinSaveLeaveAndAcceptAnInvitation() {
        val bob = peer("bob")
        val lobby = createRoom(bob, "lobby", "bob")
        val lobbyJid = lobby.room.toString()
        val lobbyName = lobby.room.localpart.toString()
        logInAsAlice()
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(); manager.sessionReadyRevision.value > 0 }
        openRoute("roster?tab=1")
        awaitText(res.getString(R.string.joined_rooms_title))
        // The Rooms tab's join dialog, as its add button (or a view-model request) opens it.
        app.runOnUiThread { rosterViewModel().showJoinDialogRequested = true }
        awaitText(res.getString(R.string.room_jid_label))
        app.onNodeWithText(res.getString(R.string.room_jid_label)).performTextInput(lobbyJid)
        app.onNodeWithText(res.getString(R.string.nickname_label)).performTextReplacement("ali")
        clickText(res.getString(R.string.join_room_button))
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); "ali" in nicks(lobby) && lobbyJid in manager.joinedRoomsJids.value }
        // Save, then leave, from the Joined section's room card menu.
        openRoute("roster?tab=1")
        clickText(lobbyName)
        clickText(res.getString(R.string.save_button))
        clickText(res.getString(R.string.saved_rooms_title))
        awaitText(lobbyName)
        clickText(res.getString(R.string.joined_rooms_title))
        clickText(lobbyName)
        clickText(res.getString(R.string.leave_button))
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); "ali" !in nicks(lobby) && lobbyJid !in manager.joinedRoomsJids.value }
        // An invitation from bob is kept among the open chats; accepting it joins the room.
        val party = createRoom(bob, "party", "bob")
        party.invite(JidCreate.entityBareFrom("alice@xmpp.example"), "come in")
        // The open chats tab shows it as an invitation card; its Accept button joins.
        // Earlier runs may have left other invitations: the Accept of this room's card is the one.
        openRoute("roster?tab=2")
        val partyName = party.room.localpart.toString()
        val accept = hasText(res.getString(R.string.accept_button)) and hasClickAction() and hasAnyAncestor(hasText(partyName))
        // The room's own thread (the server's invitation text) may also name it: scroll to the card's button.
        val lists = app.onAllNodes(hasScrollToNodeAction())
        app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(accept) } }
            app.onAllNodes(accept).fetchSemanticsNodes().isNotEmpty()
        }
        // Its click action directly: the card may lie under the bottom bar, which would take a tap.
        app.onAllNodes(accept)[0].performSemanticsAction(SemanticsActions.OnClick)
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); nicks(party).size == 2 }
    }

    @Test
    fun configureARoom() {
        val room = aliceOwnedRoom("studio")
        val roomJid = room.room.toString()
        openRoute("room-config/${android.net.Uri.encode(roomJid)}")
        clickText("Config")
        awaitText(res.getString(R.string.room_config_panel_title))
        // The form's first text field is the room's title (muc#roomconfig_roomname).
        app.onAllNodes(hasSetTextAction())[0].performTextReplacement("Studio One")
        // The form's last button submits it (the buttons carry no text).
        val buttons = app.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))
        buttons[buttons.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
        awaitText(res.getString(R.string.config_update_success))
        val info = ServiceDiscoveryManager.getInstanceFor(peers.first()).discoverInfo(room.room)
        assertEquals("Studio One", info.identities.first().name)
    }

    @Test
    fun buyTheAuditToolAndReadTheLog() {
        val room = aliceOwnedRoom("ledger")
        val roomJid = room.room.toString()
        openRoute("room-audit/${android.net.Uri.encode(roomJid)}")
        // Not purchased: the stand-in refuses and the screen says the log is unavailable.
        app.waitUntil(60_000) {
            ShadowLooper.idleMainLooper()
            app.onAllNodesWithText(res.getString(R.string.room_audit_unavailable), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // Alice buys it for this room in the store's Audit tab, with credit from the admin.
        adminCommand("talk24-store/test-credit", mapOf("user" to "alice", "amount" to "80", "target" to "wallet"))
        val store = ViewModelProvider(app.activity)[StoreViewModel::class.java]
        store.refresh()
        awaitStore(store) { s -> s.walletBalance >= 80 && s.auditRooms.any { it.roomJid == roomJid } }
        openRoute("store/audit")
        clickText(res.getString(R.string.store_buy_button))
        // The dialog lists alice's rooms, a radio button each, in the store's order.
        val rooms = app.onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))
        rooms[store.state.value.auditRooms.indexOfFirst { it.roomJid == roomJid }].performClick()
        app.onNodeWithText(res.getString(R.string.store_confirm_buy)).performClick()
        awaitStore(store) { s -> s.auditRooms.any { it.roomJid == roomJid && it.enabled } }
        // An occupant kicked from the drawer; with bob gone, alice is the room's primary owner,
        // and its chat's menu opens the log.
        val carolRoom = muc(carol(), roomJid).apply { join(Resourcepart.from("carol")) }
        room.leave()
        kickFromTheDrawer(roomJid, "carol")
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); !carolRoom.isJoined }
        openRoomChat(roomJid)
        app.onNodeWithContentDescription("More options").performClick()
        clickText("Room audit")
        // bob made alice an owner, and alice kicked carol.
        awaitText(res.getString(R.string.room_audit_event_affiliation_changed))
        awaitText(res.getString(R.string.room_audit_event_participant_kicked))
    }

    /** The store model waits with delay() on the main looper, whose clock is moved on here. */
    private fun awaitStore(store: StoreViewModel, check: (StoreUiState) -> Boolean) =
        app.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); check(store.state.value) }

    @Test
    fun seeVisitorsAndBanADeviceOnceTheToolsAreGranted() {
        val room = aliceOwnedRoom("guard")
        val roomJid = room.room.toString()
        // An app device's resource carries its device id. The stand-in keeps last-seen times in
        // seconds: carol joins a second later, so she leads the newest-first visitors list.
        val device = "0123456789abcdef"
        Thread.sleep(1_100)
        val carolRoom = muc(carol("t24a.$device.android.phone.1"), roomJid).apply { join(Resourcepart.from("carol")) }
        grant(roomJid, "visitors")
        grant(roomJid, "device-ban")
        // The room directory's paid tabs, as the chat screen's menu opens it.
        openRoute("room-occupants/${android.net.Uri.encode(roomJid)}")
        clickText(res.getString(R.string.room_last_visitors_title))
        awaitText("carol")
        // Last seen and the ban's date are today's (the stand-in's times are seconds, as the rows read them).
        val today = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(java.util.Date())
        val showsToday = { app.onAllNodesWithText(today, substring = true).fetchSemanticsNodes().isNotEmpty() }
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); showsToday() }
        clickText("Ban device")
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); !carolRoom.isJoined }
        assertFalse(runCatching { carolRoom.join(Resourcepart.from("carol")) }.isSuccess)
        clickText(res.getString(R.string.room_device_bans_title))
        awaitText("carol")
        app.waitUntil(20_000) { ShadowLooper.idleMainLooper(); showsToday() }
        clickText("Unban")
        app.waitUntil(60_000) { ShadowLooper.idleMainLooper(); runCatching { carolRoom.join(Resourcepart.from("carol")) }.isSuccess }
    }
}
