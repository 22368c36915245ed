package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.zentadex.talk24.data.ChatMessageDao
import org.zentadex.talk24.data.JoinedRoomDao
import org.zentadex.talk24.data.RoomEntertainmentEvent
import org.zentadex.talk24.data.SavedRoomDao
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.RoomDirectory

class XmppMucHandler(
    context: Context,
    scope: CoroutineScope,
    private val chatMessageDao: ChatMessageDao,
    private val joinedRoomDao: JoinedRoomDao,
    private val savedRoomDao: SavedRoomDao,
    private val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    private val normalizeUserJid: (String) -> String?,
    private val resolveRoomNickname: (String) -> String?,
    private val isMessagesMuted: (String, Boolean) -> Boolean,
    private val getLastClearedTimestamp: (String) -> Long,
    private val maybeNotify: (conversationId: String, senderName: String, isRoom: Boolean, messageText: String) -> Unit,
    private val onEntryMessageReceived: (ChatMessage?) -> Unit,
    private val onAudioStageEvent: (String) -> Unit,
    private val onEntertainmentEvent: (RoomEntertainmentEvent) -> Unit,
    private val reportError: (String, Throwable) -> Unit,
    private val getContactInfo: (String) -> Contact?,
) : XmppBaseHandler(context, scope) {

    private companion object {
        /**
         * Ten minutes: 10 * 60 * 1000 = 600,000 ms.
         */
        const val ROOM_INVITATION_DEDUPE_WINDOW_MS = 10 * 60 * 1000L
    }

    /**
     * Keyed by bare room JID; joinedRoomsMap exposes this same map, so readers see later changes
     * rather than a snapshot.
     */
    private val joinedRooms = ConcurrentHashMap<EntityBareJid, MultiUserChat>()

    private val _joinedRoomsJids = MutableStateFlow<List<String>>(emptyList())
    val joinedRoomsJids: StateFlow<List<String>> = _joinedRoomsJids.asStateFlow()

    private val occupantFlows =
        ConcurrentHashMap<String, kotlinx.coroutines.flow.MutableStateFlow<List<EntityFullJid>>>()

    // Room directory snapshots keyed by normalized room JID
    private val roomDirectoryFlows =
        ConcurrentHashMap<String, kotlinx.coroutines.flow.MutableStateFlow<RoomDirectory>>()

    private val _roomAvatarUrls = kotlinx.coroutines.flow.MutableStateFlow<Map<String, String>>(emptyMap())
    val roomAvatarUrls: kotlinx.coroutines.flow.StateFlow<Map<String, String>> = _roomAvatarUrls.asStateFlow()

    // Ensures we only 'trigger' the card entry drama once per room within a short window
    private val lastEntryTriggerTime = ConcurrentHashMap<String, Long>()

    private val recentRoomStatusEvents = ConcurrentHashMap<String, Long>()

    private var groupMessageListener: StanzaListener? = null
    private var invitationListenerConnectionHash: Int? = null

    val joinedRoomsMap: Map<EntityBareJid, MultiUserChat>
        get() = joinedRooms

    /**
     * Runs before super swaps the connection, so getConnection() still returns the old one and its
     * group listener can be removed. Clearing the hash makes the next setupMucManager register the
     * invitation listener on the new connection.
     */
    override fun onConnectionChanged(newConnection: AbstractXMPPConnection?) {
        // Remove old connection listeners before dropping the reference
        groupMessageListener?.let { listener ->
            runCatching { getConnection()?.removeAsyncStanzaListener(listener) }
        }
        groupMessageListener = null
        invitationListenerConnectionHash = null
        super.onConnectionChanged(newConnection)
    }

    fun setupMucManager() {
        val connection = getConnection() ?: return
        // Identity hash marks which connection already has the invitation listener, so repeated
        // setup calls on the same connection add it only once.
        val connectionHash = System.identityHashCode(connection)
        if (invitationListenerConnectionHash != connectionHash) {
            val manager = MultiUserChatManager.getInstanceFor(connection)
            manager.addInvitationListener { _, room, inviter, reason, _, _, _ ->
                scope.launch {
                    // Any exception while handling an invitation is caught and dropped, so one bad
                    // invitation cannot fail the scope.
                    runCatching {
                        if (room == null) return@runCatching
                        val roomId = room.room.toString()
                        val normalizedRoomId = normalizeRoomJid(roomId)
                        val normalizedInviter =
                            inviter?.toString()?.let { raw -> normalizeUserJid(raw) ?: raw }
                        val senderName = normalizedInviter
                            ?.substringBefore('@')
                            ?.ifBlank { null }
                            ?: "Server"
                        // A null or whitespace-only reason is replaced by the default invitation
                        // text.
                        val messageText = reason?.trim().orEmpty().ifBlank {
                            "You received a group invitation."
                        }
                        val shouldNotify = shouldNotifyForRoomInvitation(
                            roomJid = normalizedRoomId,
                            inviter = normalizedInviter,
                            reason = messageText
                        )
                        if (shouldNotify) {
                            maybeNotify(
                                normalizedRoomId,
                                senderName,
                                false,
                                messageText
                            )
                        }
                    }
                }
            }
            invitationListenerConnectionHash = connectionHash
        }

        // Without removing the earlier listener, each setup call would add another one and every
        // groupchat message would be handled once more.
        val previousGroupListener = groupMessageListener
        if (previousGroupListener != null) {
            connection.removeAsyncStanzaListener(previousGroupListener)
        }
        val listener = StanzaListener { stanza ->
            if (stanza is Message && stanza.type == Message.Type.groupchat) {
                // Falls back to the first of the alternate bodies, then to an empty string, so
                // subject-only messages still reach the handler.
                val bodyText = stanza.body ?: stanza.bodies.firstOrNull()?.message.orEmpty()
                val subjectText = stanza.subject ?: stanza.subjects.firstOrNull()?.subject
                // For groupchat stanzas this bare JID is the room, not the occupant.
                val sender = stanza.from.asBareJid().toString()
                scope.launch {
                    handleIncomingMucMessage(stanza, bodyText, subjectText, sender, connection)
                }
            }
        }
        connection.addAsyncStanzaListener(listener, MessageTypeFilter.GROUPCHAT)
        groupMessageListener = listener
    }

    private fun triggerEntryCard(message: ChatMessage, roomJid: String) {
        val now = System.currentTimeMillis()
        val last = lastEntryTriggerTime[roomJid] ?: 0L
        // A room with no earlier trigger starts at 0, so its first entry always fires; later ones
        // need more than 8000 ms since the last.
        if (now - last > 8000) { // 8s debounce per room
            lastEntryTriggerTime[roomJid] = now
            Log.d("XmppMucHandler", "Talk24 entry message ready for card: room=$roomJid kind=${message.participantJid}")
            onEntryMessageReceived(message)
        }
    }

    private fun updateRoomSubjectSnapshot(roomJid: String, subject: String) {
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        val flow = roomDirectoryFlows.getOrPut(normalizedRoomJid) {
            kotlinx.coroutines.flow.MutableStateFlow(RoomDirectory())
        }
        // A blank subject clears the stored name to null instead of keeping whitespace.
        val normalizedSubject = subject.trim()
        flow.value = flow.value.copy(
            name = normalizedSubject.ifBlank { null }
        )
    }

    /**
     * Matching ignores surrounding whitespace and letter case.
     */
    private fun isTalk24EntertainmentRealtimeEvent(body: String): Boolean {
        val normalized = body.trim()
        return normalized.startsWith("talk24://room-activity/event", ignoreCase = true)
    }

    private fun isTalk24EntertainmentResult(body: String): Boolean {
        val normalized = body.trim()
        return normalized.startsWith("talk24://room-activity/result", ignoreCase = true) ||
            normalized.startsWith("talk24://room-game/result", ignoreCase = true)
    }

    private fun parseTalk24EntertainmentEvent(
        roomJid: String,
        body: String,
        isResult: Boolean
    ): RoomEntertainmentEvent {
        // If parsing fails, uri is null and activity, action and payload all end up empty.
        val uri = runCatching { Uri.parse(body.trim()) }.getOrNull()
        // The room-game form has no activity parameter, so it defaults to "tictactoe"; other
        // bodies without one get an empty activity.
        val isLegacyGameResult = body.trim().startsWith("talk24://room-game/result", ignoreCase = true)
        val activity = uri?.getQueryParameter("activity")
            ?.ifBlank { null }
            ?: if (isLegacyGameResult) "tictactoe" else ""
        return RoomEntertainmentEvent(
            roomJid = roomJid,
            activity = activity,
            action = uri?.getQueryParameter("event").orEmpty(),
            payload = uri?.getQueryParameter("game").orEmpty(),
            isResult = isResult
        )
    }

}
