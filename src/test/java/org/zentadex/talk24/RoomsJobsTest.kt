package org.zentadex.talk24

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.ui.room.controllers.RoomBooleanActionExecutor
import org.zentadex.talk24.ui.room.controllers.RoomConfigController
import org.zentadex.talk24.ui.room.controllers.RoomDeviceGuardController
import org.zentadex.talk24.ui.room.controllers.RoomModerationController
import org.zentadex.talk24.ui.room.controllers.RoomSubjectController
import org.zentadex.talk24.ui.roster.RosterViewModel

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
    fun forgetTheSession() = runBlocking {
        scope.cancel()
        peers.forEach { runCatching { it.disconnect() } }
        val session = manager.connection
        manager.disconnect()
        runCatching { session?.disconnect() }
        manager.settingsRepository.updateLoginCredentials("", "")
        manager.settingsRepository.setAutoLogin(false)
    }

    private fun logInAsAlice() {
        val jidLabel = res.getString(R.string.jid_label)
        // A session an earlier test in this JVM left behind can log in again at start; end it so
        // this test starts from the login screen.
        if (runCatching { app.waitUntil(5_000) { app.onAllNodesWithText(jidLabel).fetchSemanticsNodes().isNotEmpty() } }.isFailure) {
            manager.logout()
            app.waitUntil(20_000) { app.onAllNodesWithText(jidLabel).fetchSemanticsNodes().isNotEmpty() }
        }
        app.onNodeWithText(res.getString(R.string.jid_label)).performTextInput("alice@xmpp.example")
        app.onNodeWithText(res.getString(R.string.password_label)).performTextInput("alice-pass-1")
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
        app.waitUntil(60_000) { app.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** What a notification or deep link does: the activity's incoming intent with a route. */
    private fun openRoute(route: String) = app.runOnUiThread {
        app.activity.incomingIntents.tryEmit(Intent().putExtra("EXTRA_ROUTE", route))
    }

    /** Joins through the Rooms tab's view model as its Join action does. */
    private fun joinFromRoomsTab(roomJid: String, nickname: String?): String {
        var joined: String? = null
        app.runOnUiThread { rosterViewModel().joinDiscoveredRoom(roomJid, nickname) { joined = it } }
        app.waitUntil(30_000) { joined != null || rosterViewModel().roomJoinError != null }
        assertEquals(null, rosterViewModel().roomJoinError)
        return joined!!
    }

    private fun grant(roomJid: String, feature: String) {
        val command = AdHocCommandManager.getAddHocCommandsManager(peer("admin"))
            .getRemoteCommand(JidCreate.from("xmpp.example"), "talk24-room-test/grant")
        command.execute()
        val form = Form(command.form).fillableForm
        form.setAnswer("room_jid", roomJid)
        form.setAnswer("feature", feature)
        command.complete(form)
    }

    private fun awaitStatus(status: String) {
        // Ad-hoc commands run one at a time, behind the app's own background commands.
        val seen = runCatching { app.waitUntil(60_000) { status in statuses } }
        println("DEBUG statuses: $statuses")
        seen.getOrThrow()
    }

    @Test
    fun browseJoinSaveLeaveAndAnswerAnInvitation() {
        val bob = peer("bob")
        val lobby = createRoom(bob, "lobby", "bob")
        val lobbyJid = lobby.room.toString()
        val lobbyName = lobby.room.localpart.toString()
        logInAsAlice()
        openRoute("roster?tab=1")
        // Browse: the Discover section lists the rooms of the conference service (disco#items).
        awaitText(res.getString(R.string.discovered_rooms_title))
        app.onNodeWithText(res.getString(R.string.discovered_rooms_title)).performClick()
        app.runOnUiThread { rosterViewModel().refreshDiscoverRooms() }
        val found = runCatching {
            app.waitUntil(20_000) { runBlocking { manager.discoveredRooms.first() }.any { it.roomJid == lobbyJid } }
        }
        println("DEBUG discovered: " + runBlocking { manager.discoveredRooms.first() })
        found.getOrThrow()
        awaitText(lobbyName)
        // Save from the room card's menu.
        app.onAllNodesWithText(lobbyName)[0].performClick()
        app.onNodeWithText(res.getString(R.string.save_button)).performClick()
        app.waitUntil(60_000) { runBlocking { manager.savedRoomsFlow.first() }.any { it.roomJid == lobbyJid } }
        // Join with bob's nickname: the join is refused with a conflict and retried once with a
        // suffix.
        assertEquals(lobbyJid, joinFromRoomsTab(lobbyJid, "bob"))
        app.waitUntil(60_000) { nicks(lobby).size == 2 }
        assertTrue(nicks(lobby).any { it.startsWith("bob_") })
        // Leave from the Joined section's card menu.
        app.onNodeWithText(res.getString(R.string.joined_rooms_title)).performClick()
        awaitText(lobbyName)
        app.onAllNodesWithText(lobbyName)[0].performClick()
        app.onNodeWithText(res.getString(R.string.leave_button)).performClick()
        app.waitUntil(60_000) { nicks(lobby).size == 1 && lobbyJid !in manager.joinedRoomsJids.value }
        // An invitation shows as a card in the open chats; accepting joins the room.
        val party = createRoom(bob, "party", "bob")
        party.invite(JidCreate.entityBareFrom("alice@xmpp.example"), "come in")
        openRoute("roster?tab=2")
        awaitText(res.getString(R.string.room_invitation_title))
        val invitation = runBlocking { manager.openChatsFlow.first() }
            .first { it.lastMessageType == MessageType.ROOM_INVITATION && it.contactJid.endsWith(party.room.toString()) }
        // What the card's Accept button (AcceptRoomInviteAction) hands to the view model; the
        // button then opens the room's chat, whose route belongs to the chat screen.
        app.runOnUiThread {
            rosterViewModel().respondToRoomInvitation(invitation.lastMessageId, invitation.participantJid, party.room.localpart.toString(), true)
        }
        app.waitUntil(30_000) { nicks(party).size == 2 }
    }

    @Test
    fun roomMessagesAndSubjectAfterJoiningFromTheRoomsTab() {
        val bob = peer("bob")
        val room = createRoom(bob, "talk", "bob")
        val roomJid = room.room.toString()
        logInAsAlice()
        joinFromRoomsTab(roomJid, "alice")
        val seenByAlice = CopyOnWriteArrayList<String>()
        manager.connection!!.addAsyncStanzaListener({ seenByAlice += it.toXML().toString() }, org.jivesoftware.smack.filter.MessageTypeFilter.GROUPCHAT)
        // The app sets up its room listeners a few seconds after logging in, so bob says it again
        // until it is stored (repeats are dropped as duplicates).
        val got = runCatching {
            app.waitUntil(60_000) {
                room.sendMessage("hello alice")
                Thread.sleep(1_000)
                runBlocking { manager.getMessages(roomJid, true).first() }.any { it.body == "hello alice" }
            }
        }
        println("DEBUG alice saw: $seenByAlice")
        println("DEBUG room messages: " + runBlocking { manager.chatMessageDao.getRecentMessages(roomJid, 20, "alice@xmpp.example") }.map { it.contactJid + ":" + it.body })
        got.getOrThrow()
        val received = CopyOnWriteArrayList<String>()
        room.addMessageListener { message: Message -> message.body?.let(received::add) }
        runBlocking { manager.sendGroupMessage(roomJid, "hi bob", null) }
        app.waitUntil(20_000) { "hi bob" in received }
        // The subject as the config screen's subject tab changes it (ChatViewModel.updateRoomSubject).
        RoomSubjectController(scope, manager, roomJid, true) { statuses += it }.update("Today: rooms")
        awaitStatus("ok_subject")
        app.waitUntil(60_000) { room.subject == "Today: rooms" }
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
        app.waitUntil(60_000) { nicks(room).size == 3 }
        val controller = moderation(roomJid)
        controller.grantAdmin("bob@xmpp.example")
        awaitStatus("ok_grant_admin")
        assertTrue(room.admins.any { it.jid.toString() == "bob@xmpp.example" })
        controller.kickParticipant("carol")
        awaitStatus("ok_kick")
        app.waitUntil(60_000) { !carolRoom.isJoined }
        controller.banParticipant("carol@xmpp.example")
        awaitStatus("ok_ban")
        val refused = runCatching { carolRoom.join(Resourcepart.from("carol")) }.exceptionOrNull()
        assertTrue(refused is XMPPException.XMPPErrorException)
        controller.unbanParticipant("carol@xmpp.example")
        awaitStatus("ok_unban")
        carolRoom.join(Resourcepart.from("carol"))
        controller.changeNickname("alice2")
        awaitStatus("ok_nickname")
        app.waitUntil(60_000) { "alice2" in nicks(room) }
        controller.destroyRoom("closing")
        awaitStatus("ok_destroy")
        app.waitUntil(60_000) { !carolRoom.isJoined && roomJid !in manager.joinedRoomsJids.value }
        val gone = runCatching { ServiceDiscoveryManager.getInstanceFor(carol).discoverInfo(room.room) }.exceptionOrNull()
        assertTrue(gone is XMPPException.XMPPErrorException)
    }

    @Test
    fun configureARoom() {
        val room = aliceOwnedRoom("studio")
        val roomJid = room.room.toString()
        val form = MutableStateFlow<DataForm?>(null)
        val controller = RoomConfigController(
            scope, manager, roomJid, true, { true }, { form.value }, { form.value = it }, { statuses += it },
        )
        controller.fetchConfig()
        app.waitUntil(20_000) { form.value != null }
        controller.submitConfig(mapOf("muc#roomconfig_roomname" to listOf("Studio One")))
        awaitStatus("ok_config")
        val bobInfo = ServiceDiscoveryManager.getInstanceFor(peers.first()).discoverInfo(room.room)
        assertEquals("Studio One", bobInfo.identities.first().name)
        controller.setRoomAvatarUrl("https://upload.xmpp.example/file_share/studio.png")
        awaitStatus("ok_room_profile")
        manager.refreshRoomAvatars(listOf(roomJid))
        app.waitUntil(60_000) { manager.roomAvatarUrls.value[roomJid] == "https://upload.xmpp.example/file_share/studio.png" }
        statuses.clear()
        controller.setPrimaryOwner("bob@xmpp.example")
        awaitStatus("ok_config")
        assertTrue(room.owners.any { it.jid.toString() == "bob@xmpp.example" })
    }

    @Test
    fun viewARoomProfile() {
        val bob = peer("bob")
        val room = createRoom(bob, "gallery", "bob")
        val roomJid = room.room.toString()
        logInAsAlice()
        openRoute("room-profile/${android.net.Uri.encode(roomJid)}?title=")
        awaitText(res.getString(R.string.room_profile_tab))
        // The disco name (the room's node) with the room's JID and its occupant count line.
        awaitText(roomJid)
        awaitText(room.room.localpart.toString())
        awaitText(res.getString(R.string.occupants_cd))
    }

    @Test
    fun readTheAuditLogOnceTheToolIsGranted() {
        val room = aliceOwnedRoom("ledger")
        val roomJid = room.room.toString()
        openRoute("room-audit/${android.net.Uri.encode(roomJid)}")
        // Not purchased: the stand-in refuses, the screen says the log is unavailable.
        awaitText(res.getString(R.string.room_audit_log_title))
        app.waitUntil(20_000) {
            app.onAllNodesWithText(res.getString(R.string.room_audit_unavailable), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        grant(roomJid, "audit")
        app.onNodeWithContentDescription(res.getString(R.string.retry_button)).performClick()
        // bob made alice an owner: that affiliation change is in the log.
        awaitText(res.getString(R.string.room_audit_event_affiliation_changed))
    }

    @Test
    fun seeVisitorsAndBanADeviceOnceTheToolsAreGranted() {
        val room = aliceOwnedRoom("guard")
        val roomJid = room.room.toString()
        val visitors = MutableStateFlow<List<RecentRoomVisitorUi>>(emptyList())
        val bans = MutableStateFlow<List<RoomDeviceBanUi>>(emptyList())
        val guard = RoomDeviceGuardController(scope, manager, roomJid, true, { "xmpp.example" }, { statuses += it }, visitors, bans)
        // An app device's resource carries its device id.
        val device = "0123456789abcdef"
        val carol = carol("t24a.$device.android.phone.1")
        val carolRoom = muc(carol, roomJid).apply { join(Resourcepart.from("carol")) }
        // Not purchased: the list stays empty and a ban is refused.
        guard.refreshRecentVisitors()
        guard.banDevice(device)
        awaitStatus("err_device_ban")
        assertTrue(visitors.value.isEmpty())
        grant(roomJid, "visitors")
        grant(roomJid, "device-ban")
        guard.refreshRecentVisitors()
        app.waitUntil(60_000) { visitors.value.any { it.bareJid == "carol@xmpp.example" && it.deviceId == device } }
        val visitor = visitors.value.first { it.deviceId == device }
        guard.banDevice(visitor.deviceId, visitor.bareJid, visitor.nickname)
        awaitStatus("ok_device_ban")
        app.waitUntil(60_000) { !carolRoom.isJoined && bans.value.any { it.deviceId == device } }
        assertFalse(runCatching { carolRoom.join(Resourcepart.from("carol")) }.isSuccess)
        guard.removeDeviceBan(device)
        awaitStatus("ok_unban")
        app.waitUntil(60_000) { bans.value.isEmpty() }
        carolRoom.join(Resourcepart.from("carol"))
    }
}
