/*
 * Runs the app's side of XMPP group chats. It joins and leaves rooms, keeps the joined
 * MultiUserChat instances in joinedRooms, and turns incoming groupchat stanzas, invitations and
 * join/leave presences into ChatMessage rows through the DAOs. setupMucManager registers the
 * connection listeners, and every groupchat message goes through processRoomMessage, which routes
 * special payloads to callbacks and deduplicates the rest before storing and notifying. Room state
 * is exposed as StateFlows keyed by the normalized room JID (joined JIDs, occupants, directory
 * snapshots, avatar URLs), and most changes end in refreshRoomDirectory, which rebuilds a
 * RoomDirectory from disco#info, occupant presences and affiliation queries. Moderation actions
 * share runMucAction, which requires the room to be joined, and every temporary change to the
 * connection-wide reply timeout is serialized through replyTimeoutMutex.
 */
package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.net.Uri
import android.util.Log
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager
import org.jivesoftware.smackx.disco.packet.DiscoverInfo
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.ParticipantStatusListener
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.EntityJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.R
import org.zentadex.talk24.data.ChatMessageDao
import org.zentadex.talk24.data.JoinedRoomDao
import org.zentadex.talk24.data.RoomEntertainmentEvent
import org.zentadex.talk24.data.SavedRoomDao
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.JoinedRoom
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.RoomAffiliate
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.util.MessageMediaExtractor
import org.zentadex.talk24.util.UserPrestigeCache
import org.zentadex.talk24.util.XmppExtensions
import org.zentadex.talk24.util.parseTalk24EntryMessage
import org.zentadex.talk24.util.toUsername

/**
 * Reply timeout used while joining a room. joinWithRoomTimeout only raises the connection timeout
 * to this value and never lowers it, and it restores the old value afterwards.
 */
private const val ROOM_JOIN_REPLY_TIMEOUT_MS = 90_000L

/**
 * XMPP Multi-User Chat (MUC) handler.
 * Manages room discovery, join/leave operations, group messaging,
 * and room member lookup via [MultiUserChatManager].
 */
class XmppMucHandler(
    context: Context,
    scope: CoroutineScope,
    private val chatMessageDao: ChatMessageDao,
    internal val joinedRoomDao: JoinedRoomDao,
    private val savedRoomDao: SavedRoomDao,
    internal val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    private val normalizeUserJid: (String) -> String,
    private val resolveRoomNickname: (String) -> String,
    private val isMessagesMuted: (String, Boolean) -> Boolean,
    private val getLastClearedTimestamp: (String) -> Long,
    private val maybeNotify: (conversationId: String, body: String, isRoom: Boolean, from: String?) -> Unit,
    private val onEntryMessageReceived: (ChatMessage?) -> Unit,
    private val onAudioStageEvent: (String) -> Unit,
    private val onEntertainmentEvent: (RoomEntertainmentEvent) -> Unit,
    private val reportError: (String, Throwable) -> Unit,
    private val getContactInfo: (String) -> Contact?,
) : XmppBaseHandler(context, scope) {

    private companion object {
        /**
         * Ten minutes (10 × 60 × 1000 = 600000 ms). Both the listener-level notification dedupe
         * and the stored-invitation dedupe in handleIncomingRoomInvitation use it.
         */
        const val ROOM_INVITATION_DEDUPE_WINDOW_MS = 10 * 60 * 1000L
        /** Room size below which the members list is queried even without an elevated role. */
        private const val AFFILIATION_QUERY_MAX_PARTICIPANTS = 100
        private const val TAG = "XmppMucHandler"
        /**
         * Conversation id for stored system notices. It is also recorded as the inviter when an
         * invitation arrives without one.
         */
        private const val SYSTEM_NOTIFICATION_JID = "system@messenger.example"
    }

    /**
     * Joined rooms keyed by bare room JID. joinRoom adds an entry only after a successful join (or
     * for a room that is already joined), and leaveRoom, disconnect and clear remove entries.
     * Sending, moderation and occupant reads look rooms up here, so a room missing from this map
     * is treated as not joined.
     */
    private val joinedRooms = ConcurrentHashMap<EntityBareJid, MultiUserChat>()

    /**
     * Sorted list of joined room JIDs. emitJoinedRoomsSnapshot republishes it after joinRoom and
     * leaveRoom change the map, and disconnect and clear reset it to empty.
     */
    private val _joinedRoomsJids = MutableStateFlow<List<String>>(emptyList())
    val joinedRoomsJids: StateFlow<List<String>> = _joinedRoomsJids.asStateFlow()

    /**
     * Occupant full JIDs per normalized room JID. getOccupantsFlow, refreshOccupants and
     * fetchRoomOccupants create these flows lazily, so a collector can subscribe before the room
     * is joined and still receive later values.
     */
    private val occupantFlows =
        ConcurrentHashMap<String, kotlinx.coroutines.flow.MutableStateFlow<List<EntityFullJid>>>()

    // Room directory snapshots keyed by normalized room JID
    private val roomDirectoryFlows =
        ConcurrentHashMap<String, kotlinx.coroutines.flow.MutableStateFlow<RoomDirectory>>()

    /**
     * Avatar URL per normalized room JID. A room with no URL or a blank URL is absent from the map
     * rather than mapped to an empty string (see updateRoomAvatarUrl).
     */
    private val _roomAvatarUrls = kotlinx.coroutines.flow.MutableStateFlow<Map<String, String>>(emptyMap())
    val roomAvatarUrls: kotlinx.coroutines.flow.StateFlow<Map<String, String>> = _roomAvatarUrls.asStateFlow()

    // Ensures we only 'trigger' the card entry drama once per room within a short window
    private val lastEntryTriggerTime = ConcurrentHashMap<String, Long>()

    /**
     * Last stored time per room|event|participant key. shouldStoreRoomStatusEvent uses it to
     * throttle JOIN and LEAVE rows.
     */
    private val recentRoomStatusEvents = ConcurrentHashMap<String, Long>()

    // Serializes temporary changes to the connection-wide reply timeout
    private val replyTimeoutMutex = Mutex()

    /**
     * The groupchat listener currently registered. setupMucManager and onConnectionChanged keep it
     * here so they can remove it before another one is added; otherwise every room message would
     * be processed once per registered listener.
     */
    private var groupMessageListener: StanzaListener? = null
    /**
     * Identity hash of the connection that already has the invitation listener. setupMucManager
     * adds that listener only when this value differs, so repeated calls on the same connection do
     * not stack invitation listeners.
     */
    private var invitationListenerConnectionHash: Int? = null

    /**
     * Read-only view of the live map, not a snapshot, so callers see later joins and leaves.
     */
    val joinedRoomsMap: Map<EntityBareJid, MultiUserChat>
        get() = joinedRooms

    /**
     * Detaches the groupchat listener from the old connection before the base class replaces the
     * reference, because getConnection() still returns the old connection at this point. The
     * removal is wrapped so that a failing old connection cannot stop the switch.
     */
    override fun onConnectionChanged(newConnection: AbstractXMPPConnection?) {
        // Remove old connection listeners before dropping the reference
        groupMessageListener?.let { listener ->
            runCatching { getConnection()?.removeAsyncStanzaListener(listener) }
        }
        groupMessageListener = null
        // Resetting the hash makes the next setupMucManager call add the invitation listener
        // again, even if the new connection is the same object as before.
        invitationListenerConnectionHash = null
        super.onConnectionChanged(newConnection)
    }

    /**
     * Registers the invitation listener once per connection and replaces the groupchat listener.
     * It does nothing without a connection. Each invitation first passes the ten-minute
     * notification dedupe, and handleMucInvitation then stores it whatever that dedupe decided,
     * because the stored rows have their own duplicate check.
     */
    fun setupMucManager() {
        val connection = getConnection() ?: return
        // identityHashCode tracks the exact connection object, independent of how the connection
        // class defines equality.
        val connectionHash = System.identityHashCode(connection)
        if (invitationListenerConnectionHash != connectionHash) {
            val manager = MultiUserChatManager.getInstanceFor(connection)
            // The callback runs on a Smack thread. Its work is moved onto scope because
            // handleIncomingRoomInvitation suspends on DAO calls, and runCatching keeps a failing
            // invitation from escaping into the scope.
            manager.addInvitationListener { _, room, inviter, reason, _, message, _ ->
                scope.launch {
                    runCatching {
                        if (room == null) return@runCatching
                        val roomId = room.room.toString()
                        val normalizedRoomId = normalizeRoomJid(roomId)
                        val normalizedInviter =
                            inviter?.toString()?.let { raw -> normalizeUserJid(raw) ?: raw }
                        // A missing or blank reason is replaced with a fixed text, so the dedupe
                        // key and the notification both have a body. handleMucInvitation still
                        // receives the original reason.
                        val messageText = reason?.trim().orEmpty().ifBlank {
                            "You received a group invitation."
                        }
                        val shouldNotify = shouldNotifyForRoomInvitation(
                            roomJid = normalizedRoomId,
                            inviter = normalizedInviter,
                            reason = messageText
                        )
                        if (shouldNotify) {
                            // The notification is keyed by the normalized room JID and sent with
                            // isRoom = false and no sender.
                            maybeNotify(
                                normalizedRoomId,
                                messageText,
                                false,
                                null
                            )
                        }
                        // The invitation is also kept as a card in the open chats.
                        handleMucInvitation(this@XmppMucHandler, room, inviter, reason, message)
                    }
                }
            }
            invitationListenerConnectionHash = connectionHash
        }

        // Removes the previous listener before adding the new one. Without this step, calling
        // setupMucManager twice would run processRoomMessage twice for every room message.
        val previousGroupListener = groupMessageListener
        if (previousGroupListener != null) {
            connection.removeAsyncStanzaListener(previousGroupListener)
        }
        // When the default-language getter returns null, the first body or subject is read
        // instead. The room JID is taken from the sender's bare JID, because groupchat messages
        // come from room@service/nick. Processing is launched on scope, which keeps the database
        // work off the listener thread.
        val listener = StanzaListener { stanza ->
            if (stanza is Message && stanza.type == Message.Type.groupchat) {
                val bodyText = stanza.body ?: stanza.bodies.firstOrNull()?.message.orEmpty()
                val subjectText = stanza.subject ?: stanza.subjects.firstOrNull()?.subject
                val sender = stanza.from.asBareJid().toString()
                scope.launch {
                    processRoomMessage(subjectText, bodyText, normalizeRoomJid(sender), stanza, stanza.from, connection)
                }
            }
        }
        connection.addAsyncStanzaListener(listener, MessageTypeFilter.GROUPCHAT)
        groupMessageListener = listener
    }

    // Last notification time per invitation key, for shouldNotifyForRoomInvitation
    private val recentRoomInvitationNotifications = ConcurrentHashMap<String, Long>()

    /**
     * The same invitation (room, inviter and text, ignoring case) notifies at most once per
     * ROOM_INVITATION_DEDUPE_WINDOW_MS; older keys are pruned on each call.
     */
    private fun shouldNotifyForRoomInvitation(roomJid: String, inviter: String?, reason: String): Boolean {
        val now = System.currentTimeMillis()
        val key = "$roomJid|${inviter.orEmpty()}|${reason.trim()}".lowercase()
        // put records now and returns the previous time in one step, so a suppressed repeat also
        // refreshes the key. Example: the first invitation at t=0 notifies because last is null;
        // the same invitation at t=300000 is suppressed (300000 < 600000) and the key now holds
        // 300000, so a third one at t=700000 is suppressed too (400000 < 600000).
        val last = recentRoomInvitationNotifications.put(key, now)
        recentRoomInvitationNotifications.entries.removeIf { now - it.value > ROOM_INVITATION_DEDUPE_WINDOW_MS }
        return last == null || now - last >= ROOM_INVITATION_DEDUPE_WINDOW_MS
    }

    /**
     * Forwards an entry message to onEntryMessageReceived at most once per room per 8 seconds. A
     * dropped call does not move the timestamp, so the window counts from the last forwarded
     * message. Example: a message forwarded at t=0 blocks one at t=5000 and one at exactly t=8000,
     * and one at t=8001 goes through.
     */
    private fun triggerEntryCard(message: ChatMessage, roomJid: String) {
        val now = System.currentTimeMillis()
        val last = lastEntryTriggerTime[roomJid] ?: 0L
        if (now - last > 8000) { // 8s debounce per room
            lastEntryTriggerTime[roomJid] = now
            Log.d("XmppMucHandler", "Talk24 entry message ready for card: room=$roomJid kind=${message.participantJid}")
            onEntryMessageReceived(message)
        }
    }

    /**
     * Applies a live subject change to the directory snapshot without a network round trip, and
     * creates the flow if no one has asked for it yet. The other RoomDirectory fields keep their
     * previous values.
     */
    private fun updateRoomSubjectSnapshot(roomJid: String, subject: String) {
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        val flow = roomDirectoryFlows.getOrPut(normalizedRoomJid) {
            kotlinx.coroutines.flow.MutableStateFlow(RoomDirectory())
        }
        // A blank subject clears the stored subject to null instead of keeping whitespace.
        val normalizedSubject = subject.trim()
        flow.value = flow.value.copy(
            subject = normalizedSubject.ifBlank { null }
        )
    }

    /**
     * Matches the prefix without regard to case, after trimming. processRoomMessage returns after
     * handling a realtime event, so these bodies are never stored as messages.
     */
    private fun isTalk24EntertainmentRealtimeEvent(body: String): Boolean {
        val normalized = body.trim()
        return normalized.startsWith("talk24://room-activity/event", ignoreCase = true)
    }

    /**
     * A result uses either the room-activity prefix or the room-game prefix. Unlike realtime
     * events, processRoomMessage keeps going after dispatching a result and stores it as a
     * message.
     */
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
        val uri = runCatching { Uri.parse(body.trim()) }.getOrNull()
        val isLegacyGameResult = body.trim().startsWith("talk24://room-game/result", ignoreCase = true)
        val activity = uri?.getQueryParameter("activity")
            ?.ifBlank { null }
            ?: if (isLegacyGameResult) "tictactoe" else ""
        return RoomEntertainmentEvent(
            roomJid = roomJid,
            activityId = activity,
            event = uri?.getQueryParameter("event").orEmpty(),
            gameId = uri?.getQueryParameter("game").orEmpty(),
            isResult = isResult
        )
    }


    /**
     * Joins a room and records it locally. It returns the normalized room JID on success, and an
     * empty string when there is no authenticated connection, the JID normalizes to blank, the
     * join gets no response, or no user JID is available. Other join failures, except a nickname
     * conflict that the retry resolves, are logged or reported and then rethrown. An already
     * joined room skips the join and the listener setup, but its stored rows and flows are still
     * refreshed.
     */
    suspend fun joinRoom(roomJid: String, nickname: String, password: String?): String = withContext(Dispatchers.IO) {
        val connection = connection ?: return@withContext ""
        if (!connection.isAuthenticated) return@withContext ""

        val normalizedRoomJid = normalizeRoomJid(roomJid)
        if (normalizedRoomJid.isBlank()) return@withContext ""

        val resolvedNickname = resolveRoomNickname(nickname)
        val mucManager = MultiUserChatManager.getInstanceFor(connection)
        val jid = JidCreate.entityBareFrom(normalizedRoomJid)
        // Reuses the instance from joinedRooms, so a room that is already joined keeps its
        // isJoined state and its listeners.
        val muc = joinedRooms[jid] ?: mucManager.getMultiUserChat(jid)

        try {
            if (!muc.isJoined) {
                try {
                    // The mutex is held for the whole join, so no other timeout change (another
                    // join or getRoomConfigurationForm) can interleave with it and restore the
                    // wrong value.
                    replyTimeoutMutex.withLock { joinWithRoomTimeout(connection, muc, resolvedNickname, password) }
                } catch (error: Exception) {
                    val message = error.message.orEmpty().lowercase()
                    // A NoResponseException is turned into an empty result rather than an error.
                    // The room is not added to joinedRooms, no rows are stored and nothing is
                    // reported.
                    if (error is SmackException.NoResponseException) {
                        Log.i("XmppMucHandler", "Join timed out for $normalizedRoomJid, but this might be expected if CAPTCHA was issued.")
                        return@withContext ""
                    }
                    // This check only logs. A not-found error still reaches the conflict test
                    // below and is rethrown.
                    if (message.contains("not-found") || message.contains("does not exist")) {
                        Log.i("XmppMucHandler", "Room not found on server: $normalizedRoomJid")
                    }
                    if (!message.contains("conflict")) throw error
                    // On a nickname conflict, the join is retried once with the current
                    // millisecond count modulo 1000 as a suffix. For example, alice at a count
                    // ending in 345 becomes alice_345. If the retry fails, the error goes to the
                    // outer catch.
                    val fallbackNickname = "${resolvedNickname}_${System.currentTimeMillis() % 1000}"
                    replyTimeoutMutex.withLock { joinWithRoomTimeout(connection, muc, fallbackNickname, password) }
                }
                // Listeners are added only after a fresh join. Any presence from the room
                // republishes its occupant list, and the status listener adds the handling
                // specific to joins and leaves.
                muc.addParticipantListener {
                    refreshOccupants(normalizedRoomJid)
                }
                setupParticipantStatusListener(muc, normalizedRoomJid)
            }

            // Without a signed-in user the method returns empty after a successful join, and
            // nothing is recorded in joinedRooms or the database.
            val userJid = getAuthenticatedUserJid() ?: return@withContext ""
            joinedRooms[jid] = muc
            // Stores a joined-room row and a saved-room row. The saved room is named with
            // toUsername of the room JID.
            joinedRoomDao.insertRoom(JoinedRoom(normalizedRoomJid, userJid, resolvedNickname))
            savedRoomDao.insertSavedRoom(SavedRoom(normalizedRoomJid, userJid, normalizedRoomJid.toUsername()))
            refreshOccupants(normalizedRoomJid)
            emitJoinedRoomsSnapshot()
            normalizedRoomJid
        } catch (error: Exception) {
            // Expected refusals (room missing, creation denied, policy) are only logged, and any
            // other failure goes to reportError. Both kinds are rethrown, so callers always see
            // the exception.
            if (isExpectedRoomUnavailableJoinFailure(error)) {
                Log.i("XmppMucHandler", "Join rejected by room policy for $normalizedRoomJid")
            } else {
                reportError("joinRoom:$normalizedRoomJid", error)
            }
            throw error
        }
    }

    /**
     * Decides whether a join failure is an expected refusal. item-not-found always counts;
     * forbidden and not-allowed count only when the error text contains a policy phrase; any other
     * XMPP error condition never counts. Exceptions that are not XMPP errors are judged by their
     * message text alone.
     */
    private fun isExpectedRoomUnavailableJoinFailure(throwable: Throwable): Boolean {
        val message = throwable.message.orEmpty().lowercase()
        if (throwable is XMPPException.XMPPErrorException) {
            val condition = throwable.stanzaError?.condition
            return when (condition) {
                StanzaError.Condition.item_not_found -> true
                StanzaError.Condition.forbidden,
                StanzaError.Condition.not_allowed -> isRoomUnavailablePolicyMessage(message)
                else -> false
            }
        }
        return isRoomUnavailablePolicyMessage(message)
    }

    /**
     * The caller lower-cases the message before this check, so every phrase listed here, in every
     * language, must also be written in lower case to match.
     */
    private fun isRoomUnavailablePolicyMessage(message: String): Boolean {
        return message.contains("room creation is denied") ||
            message.contains("conference room does not exist") ||
            message.contains("does not exist") ||
            message.contains("service policy") ||
            message.contains("رفض إنشاء الغرفة") ||
            message.contains("سياسة الخدمة") ||
            message.contains("raumerstellung") ||
            message.contains("richtlinie")
    }

    /**
     * Audio stage events are recognized by a prefix that ignores case, after trimming.
     * processRoomMessage passes only the room JID to onAudioStageEvent and does not store the
     * message.
     */
    private fun isTalk24AudioStageEvent(body: String): Boolean {
        return body.trim().startsWith("[[TALK24_AUDIO_STAGE_EVENT", ignoreCase = true)
    }

    /**
     * Joins with a reply timeout of at least ROOM_JOIN_REPLY_TIMEOUT_MS and then sends the
     * prestige presence. The finally block restores the timeout whether the join succeeds or
     * throws. Callers hold replyTimeoutMutex because the timeout is a setting for the whole
     * connection, and concurrent callers would overwrite each other's saved value.
     */
    private fun joinWithRoomTimeout(
        connection: AbstractXMPPConnection,
        muc: MultiUserChat,
        nickname: String,
        password: String?
    ) {
        val previousReplyTimeout = connection.replyTimeout
        // Example: a 5000 ms timeout is raised to 90000 ms for the join, while a 120000 ms timeout
        // is left as it is.
        if (previousReplyTimeout < ROOM_JOIN_REPLY_TIMEOUT_MS) {
            connection.replyTimeout = ROOM_JOIN_REPLY_TIMEOUT_MS
        }
        try {
            // A blank password is treated as no password.
            if (!password.isNullOrBlank()) {
                muc.join(Resourcepart.from(nickname), password)
            } else {
                muc.join(Resourcepart.from(nickname))
            }
            // Sent after the join has returned, so the room already has an occupant under this
            // nickname. This presence adds the prestige hats extension. If sending it throws, the
            // join still counts as failed for the caller.
            publishRoomPrestigePresence(connection, muc, Presence.Mode.available, null)
        } finally {
            connection.replyTimeout = previousReplyTimeout
        }
    }

    /**
     * Every role, affiliation, kick, ban and nickname callback republishes the occupant list, and
     * through it the room directory. Only joins and leaves also store a JOIN or LEAVE row. That
     * work is launched on scope because the DAO calls suspend, and a null participant skips it.
     */
    private fun setupParticipantStatusListener(muc: MultiUserChat, normalizedRoomJid: String) {
        muc.addParticipantStatusListener(object : ParticipantStatusListener {
            override fun joined(participant: EntityFullJid?) {
                refreshOccupants(normalizedRoomJid)
                if (participant != null) {
                    scope.launch { onParticipantJoined(participant, this@XmppMucHandler, normalizedRoomJid, muc) }
                }
            }
            override fun left(participant: EntityFullJid?) {
                refreshOccupants(normalizedRoomJid)
                if (participant != null) {
                    scope.launch { onParticipantLeft(participant, this@XmppMucHandler, normalizedRoomJid, muc) }
                }
            }
            override fun kicked(participant: EntityFullJid?, actor: Jid?, reason: String?) {
                refreshOccupants(normalizedRoomJid)
            }
            override fun voiceGranted(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun voiceRevoked(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun banned(participant: EntityFullJid?, actor: Jid?, reason: String?) { refreshOccupants(normalizedRoomJid) }
            override fun membershipGranted(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun membershipRevoked(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun moderatorGranted(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun moderatorRevoked(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun ownershipGranted(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun ownershipRevoked(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun adminGranted(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun adminRevoked(participant: EntityFullJid?) { refreshOccupants(normalizedRoomJid) }
            override fun nicknameChanged(participant: EntityFullJid?, newNickname: Resourcepart?) { refreshOccupants(normalizedRoomJid) }
        })
    }

    /**
     * Throttles status rows: the same event for the same participant in a room is stored at most
     * once per 30 seconds. The key uses the real JID, or the nickname when the JID is blank,
     * lower-cased in both cases. Example: a join at t=0 is stored, a join at t=20000 is dropped
     * without updating the time, and a join at t=30000 is stored.
     */
    private fun shouldStoreRoomStatusEvent(
        roomJid: String,
        event: String,
        nickname: String,
        participantJid: String
    ): Boolean {
        val now = System.currentTimeMillis()
        val participantKey = participantJid.takeIf { it.isNotBlank() } ?: nickname
        val key = "$roomJid|$event|${participantKey.lowercase()}"
        val lastTime = recentRoomStatusEvents[key] ?: 0L
        if (now - lastTime < 30000L) return false // 30-second cooldown
        recentRoomStatusEvents[key] = now
        // Cleanup old entries once the map grows large
        if (recentRoomStatusEvents.size > 500) {
            recentRoomStatusEvents.entries.removeIf { now - it.value > 300000L } // 5 mins
        }
        return true
    }


    /**
     * Leaves the room on the server if it is joined, then removes the local state: the joinedRooms
     * entry, the joined-room row and the occupant and directory flows, and republishes the joined
     * list. The saved-room row is kept. For a blank normalized JID, or when no user is signed in,
     * the method returns before touching anything.
     */
    suspend fun leaveRoom(roomJid: String) {
        val sanitizedJid = normalizeRoomJid(roomJid)
        if (sanitizedJid.isBlank()) {
            return
        }
        val bareJid: EntityBareJid = JidCreate.entityBareFrom(sanitizedJid)
        val accountUserJid = getAuthenticatedUserJid() ?: return

        // Failures while leaving are ignored; local state is cleared regardless.
        runCatching {
            val room = joinedRooms[bareJid]
            if (room?.isJoined == true) {
                withContext(Dispatchers.IO) {
                    room.leave()
                }
            }
        }
        joinedRooms.remove(bareJid)
        joinedRoomDao.deleteRoom(sanitizedJid, accountUserJid)
        // Collectors that still hold the removed flows receive no further updates. A later
        // getOccupantsFlow or getRoomDirectoryFlow call creates a new flow.
        occupantFlows.remove(sanitizedJid)
        roomDirectoryFlows.remove(sanitizedJid)
        emitJoinedRoomsSnapshot()
    }

    /**
     * Sends a presence with the given mode and status, plus prestige hats, to each joined room.
     * The work runs on scope, so the caller is not blocked. Rooms whose MultiUserChat reports them
     * as not joined are skipped, and a failure in one room is logged without stopping the others.
     * Each room that succeeds also gets a directory refresh. With no joined rooms the method
     * returns without launching anything.
     */
    fun updateJoinedRoomPresence(mode: Presence.Mode?, status: String?) {
        if (joinedRooms.isEmpty()) {
            return
        }
        scope.launch {
            val activeConnection = connection ?: return@launch
            joinedRooms.forEach { (roomJid: EntityBareJid, chat: MultiUserChat) ->
                if (!chat.isJoined) {
                    return@forEach
                }
                runCatching {
                    withContext(Dispatchers.IO) {
                        this@XmppMucHandler.publishRoomPrestigePresence(
                            activeConnection,
                            chat,
                            mode,
                            status,
                        )
                    }
                    refreshRoomDirectory(roomJid.toString())
                }.onFailure { error ->
                    Log.w("XmppMucHandler", "Failed to update room presence for $roomJid", error)
                }
            }
        }
    }

    /**
     * Sends an available presence to the user's own occupant JID (room@service/nick), with an
     * optional show mode, an optional status and the current prestige hats from UserPrestigeCache.
     * It returns without sending when the room has no nickname or room JID, or when the occupant
     * JID cannot be built. A null mode leaves the show element out and a blank status is omitted.
     * Send failures propagate to the caller.
     */
    @Throws(InterruptedException::class, SmackException.NotConnectedException::class)
    internal fun publishRoomPrestigePresence(
        activeConnection: AbstractXMPPConnection,
        muc: MultiUserChat,
        mode: Presence.Mode?,
        statusText: String?,
    ) {
        val nickname: Resourcepart = muc.nickname ?: return
        val roomJid: EntityBareJid = muc.room ?: return
        val occupantJid: EntityFullJid =
            runCatching { JidCreate.entityFullFrom(roomJid, nickname) }.getOrNull() ?: return

        val presenceBuilder = activeConnection.stanzaFactory
            .buildPresenceStanza()
            .ofType(Presence.Type.available)
            .to(occupantJid)
        if (mode != null) {
            presenceBuilder.setMode(mode)
        }
        if (!statusText.isNullOrBlank()) {
            presenceBuilder.setStatus(statusText)
        }
        val presenceStanza: Presence = presenceBuilder.build()
        val prestige = UserPrestigeCache.current()
        presenceStanza.addExtension(
            XmppExtensions.buildPrestigeHats(
                prestige.level,
                prestige.tier,
            ),
        )
        activeConnection.sendStanza(presenceStanza)
    }

    /**
     * Rebuilds the room's directory in a coroutine and publishes the result to its flow, creating
     * the flow first so the result has somewhere to go. Failures are logged and leave the previous
     * snapshot in place. Calls can overlap, and the build that finishes last determines the
     * published value.
     */
    fun refreshRoomDirectory(roomJid: String) {
        val normalized = normalizeRoomJid(roomJid)
        scope.launch {
            try {
                // Ensure we have a flow
                roomDirectoryFlows.putIfAbsent(normalized, MutableStateFlow(RoomDirectory()))

                val directory: RoomDirectory = buildRoomDirectory(normalized)

                roomDirectoryFlows[normalized]?.value = directory
                Log.d("XmppMucHandler", "Room directory updated for $normalized. statusText captured if present.")
            } catch (error: Exception) {
                Log.w("XmppMucHandler", "Failed to refresh room directory for $normalized", error)
            }
        }
    }

    /**
     * Publishes the current occupants of the joined room from the local MultiUserChat, or an empty
     * list if the room is not in joinedRooms, and then schedules a directory rebuild. The
     * participant listeners call it for every presence change, so each change also starts a
     * rebuild with its network queries. putIfAbsent returns a flow that another thread inserted
     * first, so both threads write to the same flow.
     */
    internal fun refreshOccupants(roomJid: String) {
        val normalized: String = normalizeRoomJid(roomJid)
        val bareJid: EntityBareJid = runCatching { JidCreate.entityBareFrom(normalized) }.getOrNull() ?: return
        val occupants: List<EntityFullJid> = joinedRooms[bareJid]?.occupants ?: emptyList()
        val flow: MutableStateFlow<List<EntityFullJid>> = occupantFlows[normalized] ?: run {
            val created: MutableStateFlow<List<EntityFullJid>> =
                MutableStateFlow(emptyList())
            occupantFlows.putIfAbsent(normalized, created) ?: created
        }
        flow.value = occupants
        refreshRoomDirectory(normalized)
    }

    // ── Room Directory ─────────────────────────────────────────────────────────

    private suspend fun buildRoomDirectory(roomJid: String): RoomDirectory = withContext(Dispatchers.IO) {
        // Assembles a RoomDirectory on the IO dispatcher from four sources: the room's disco#info
        // (name, description, language, private-message setting), local occupant presences,
        // affiliation lists queried from the room, and the room-profile avatar command. Without a
        // connection it returns an empty RoomDirectory, and refreshRoomDirectory then publishes
        // that empty value over the previous snapshot.
        val conn = getConnection() ?: return@withContext RoomDirectory()
        val entityJid = JidCreate.entityBareFrom(roomJid)

        // Use the joined room instance if there is one, otherwise a fresh handle.
        val muc = joinedRooms[entityJid]
            ?: MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(entityJid)

        // Full disco#info of the room (identity + data form).
        val disco = ServiceDiscoveryManager.getInstanceFor(conn)
        // A room that does not answer disco#info gets an empty directory, even when it is joined
        // and has known occupants.
        val discoverInfo = runCatching { disco.discoverInfo(entityJid) }.getOrNull()
            ?: run {
                Log.w("XmppMucHandler", "Room $roomJid not found via Disco, skipping directory build")
                return@withContext RoomDirectory()
            }

        // Occupants + their presences
        val occupants = runCatching { muc.occupants }.getOrDefault(emptyList())
        // Each occupant becomes a RoomParticipant. Presence type, mode and status fall back to the
        // contact's roster data when the room presence is missing, and the type finally falls back
        // to available. Occupants whose Occupant entry cannot be read are dropped. The list is
        // sorted by lower-cased nickname.
        val participants = occupants.mapNotNull { occJid ->
            val occ = runCatching { muc.getOccupant(occJid) }.getOrNull() ?: return@mapNotNull null
            val occPresence = runCatching { muc.getOccupantPresence(occJid) }.getOrNull()
            val occBareJid = occ.jid?.asBareJid()?.toString()
            val contact = occBareJid?.let { getContactInfo(it) }
            RoomParticipant(
                nickname = occ.nick?.toString() ?: "",
                fullJid = occJid.toString(),
                bareJid = occBareJid,
                role = occ.role?.toString() ?: "",
                affiliation = occ.affiliation?.toString() ?: "",
                presenceType = occPresence?.type?.toString() ?: contact?.presenceType?.toString() ?: "available",
                presenceMode = occPresence?.mode?.toString() ?: contact?.presenceMode?.toString(),
                statusText = occPresence?.status ?: contact?.statusText,
                hats = XmppExtensions.parseHats(occPresence),
            )
        }.sortedBy { it.nickname.lowercase() }

        // My affiliation and role — determined from the room-side occupant entry.
        val myNick = muc.nickname
        // The user's own affiliation and role come from the occupant entry for the current
        // nickname. Both are empty strings when there is no nickname or no entry, which also turns
        // off the elevated queries below.
        val ownOccupant = if (myNick != null) {
            val fullJid = JidCreate.entityFullFrom(entityJid, myNick)
            runCatching { muc.getOccupant(fullJid) }.getOrNull()
        } else null

        val myAffiliation = ownOccupant?.affiliation?.toString() ?: ""
        val myRole = ownOccupant?.role?.toString() ?: ""

        var owners = mutableListOf<RoomAffiliate>()
        var admins = mutableListOf<RoomAffiliate>()
        var members = mutableListOf<RoomAffiliate>()
        var outcasts = mutableListOf<RoomAffiliate>()

        // Affiliation lists are filled only for joined rooms; for other rooms, the owner, admin,
        // member and outcast lists stay empty. Entries taken from presences are added first, so
        // primaryOwnerJid prefers an owner who is present in the room.
        if (muc.isJoined) {
            val isElevated = myAffiliation == "owner" || myAffiliation == "admin"

            // Always start with participant-derived affiliates (covers owner/admin/member from presences).
            val ownersInRoom = participants.filter { it.affiliation == "owner" }
            val adminsInRoom = participants.filter { it.affiliation == "admin" }
            val membersInRoom = participants.filter { it.affiliation == "member" }
            // Entries taken from presences use the bare JID when the room reveals it and the full
            // occupant JID otherwise.
            owners.addAll(ownersInRoom.map { RoomAffiliate(it.bareJid ?: it.fullJid, it.nickname) })
            admins.addAll(adminsInRoom.map { RoomAffiliate(it.bareJid ?: it.fullJid, it.nickname) })
            members.addAll(membersInRoom.map { RoomAffiliate(it.bareJid ?: it.fullJid, it.nickname) })

            // Try full affiliation queries; on failure the presence-derived data is kept.
            try {
                // Query results are appended after the entries taken from presences. Duplicates
                // are removed at the end by JID, ignoring case, and the first entry is kept.
                val ownerList = mutableListOf<RoomAffiliate>()
                for (jid in muc.owners) {
                    ownerList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                }
                owners.addAll(ownerList)
            } catch (_: Throwable) { /* keep presence-derived fallback */ }
            try {
                val adminList = mutableListOf<RoomAffiliate>()
                for (jid in muc.admins) {
                    adminList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                }
                admins.addAll(adminList)
            } catch (_: Throwable) { /* keep presence-derived fallback */ }
            // Only query members on elevated roles or for rooms with fewer than
            // AFFILIATION_QUERY_MAX_PARTICIPANTS participants. Otherwise we rely on
            // the presence-derived list.
            if (isElevated || participants.size < AFFILIATION_QUERY_MAX_PARTICIPANTS) {
                try {
                    val memberList = mutableListOf<RoomAffiliate>()
                    for (jid in muc.members) {
                        memberList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                    }
                    members.addAll(memberList)
                } catch (_: Throwable) { /* keep presence-derived fallback */ }
            }

            // Outcasts are only fetched for elevated roles.
            if (isElevated) {
                try {
                    val outcastList = mutableListOf<RoomAffiliate>()
                    for (jid in muc.outcasts) {
                        outcastList.add(RoomAffiliate(jid.jid?.toString() ?: "", jid.nick?.toString()))
                    }
                    outcasts.addAll(outcastList)
                } catch (_: Throwable) { /* outcasts stay empty */ }
            }
        }

        // allowPrivateMessages defaults to anyone when the disco form lacks the field. The room
        // name falls back to the name of the first disco identity.
        val dataForm = DataForm.from(discoverInfo)
        val allowpm = dataForm?.getField("muc#roomconfig_allowpm")?.firstValue ?: "anyone"
        val roomName = dataForm?.getField("muc#roomconfig_roomname")?.firstValue
            ?: discoverInfo.identities.firstOrNull()?.name
        val description = dataForm?.getField("muc#roomconfig_roomdesc")?.firstValue
        val language = dataForm?.getField("muc#roomconfig_lang")?.firstValue

        // The fetched avatar is also pushed into roomAvatarUrls, so each directory rebuild keeps
        // that map current. A blank result removes the room's entry there.
        val avatarUrl = fetchRoomProfileAvatarUrl(RoomService(roomJid))
        updateRoomAvatarUrl(roomJid, avatarUrl)

        // Blank text fields become null, and the subject is read from the MultiUserChat (null if
        // reading it fails). Owners, admins and members are de-duplicated by lower-cased JID, so
        // the nickname from the presence entry wins over the one from the query; outcasts are not
        // de-duplicated. Visitors and all other participants are split by role.
        RoomDirectory(
            roomName = roomName?.trim()?.takeIf { it.isNotBlank() },
            description = description?.trim()?.takeIf { it.isNotBlank() },
            language = language?.trim()?.takeIf { it.isNotBlank() },
            subject = runCatching { muc.subject }.getOrNull(),
            owners = owners.distinctBy { it.jid.lowercase() },
            admins = admins.distinctBy { it.jid.lowercase() },
            members = members.distinctBy { it.jid.lowercase() },
            outcasts = outcasts,
            visitors = participants.filter { it.role == "visitor" },
            participants = participants.filter { it.role != "visitor" },
            currentUserAffiliation = myAffiliation,
            currentUserRole = myRole,
            primaryOwnerJid = owners.firstOrNull()?.jid,
            avatarUrl = avatarUrl,
            allowPrivateMessages = allowpm,
        )
    }


    /**
     * Runs the muc_room_profile_get ad-hoc command on the command host that RoomService derives,
     * and returns the avatar_url value from the resulting form. The first execute fetches the
     * input form, and room and service are filled only if the form has those fields. The result is
     * an empty string without a connection, for a JID missing a part, when no form comes back, or
     * on any failure, which is logged at debug level. Its callers in this class run it on the IO
     * dispatcher.
     */
    internal fun fetchRoomProfileAvatarUrl(target: RoomService): String {
        val connection = connection ?: return ""
        if (target.room.isBlank() || target.service.isBlank() || target.commandHost.isBlank()) return ""
        return runCatching {
            val manager = AdHocCommandManager.getAddHocCommandsManager(connection)
            val command = manager.getRemoteCommand(
                JidCreate.from(target.commandHost),
                "muc_room_profile_get"
            )
            command.execute()
            val form = command.form ?: return ""
            val fillable = FillableForm(form)
            if (fillable.getField("room") != null) fillable.setAnswer("room", target.room)
            if (fillable.getField("service") != null) fillable.setAnswer("service", target.service)
            // Some servers expect a multi-stage command; fall back to "next" if "complete" is rejected.
            try {
                command.complete(fillable)
            } catch (e: Exception) {
                command.next(fillable)
            }
            // Read from the form returned after the completion step; a missing field gives an
            // empty string.
            command.form?.getField("avatar_url")?.firstValue.orEmpty()
        }.onFailure {
            Log.d("XmppMucHandler", "Room profile avatar unavailable for ${target.roomJid}: ${it.message}")
        }.getOrDefault("")
    }

    /**
     * Fetches one room's avatar on the IO dispatcher and updates roomAvatarUrls. A failed fetch
     * yields an empty URL and so removes any stored avatar for the room.
     */
    fun refreshRoomAvatar(roomJid: String) {
        val key = normalizeRoomJid(roomJid)
        scope.launch(Dispatchers.IO) {
            val avatarUrl = fetchRoomProfileAvatarUrl(RoomService(key))
            updateRoomAvatarUrl(key, avatarUrl)
        }
    }

    /**
     * Normalizes the JIDs, keeps only values containing @, removes duplicates and caps the batch
     * at 80 rooms. It then fetches the avatars one after another in a single IO coroutine.
     * Example: 100 distinct room JIDs refresh only the first 80, in input order.
     */
    fun refreshRoomAvatars(roomJids: Collection<String>) {
        val keys = roomJids
            .map(normalizeRoomJid)
            .filter { it.contains("@") }
            .distinct()
            .take(80)
        if (keys.isEmpty()) return
        scope.launch(Dispatchers.IO) {
            keys.forEach { key ->
                val avatarUrl = fetchRoomProfileAvatarUrl(RoomService(key))
                updateRoomAvatarUrl(key, avatarUrl)
            }
        }
    }

    /**
     * Replaces the whole map, so the StateFlow emits a new value. An unchanged URL returns early
     * without emitting, and a blank URL removes the key. The URL is trimmed before both checks.
     */
    internal fun updateRoomAvatarUrl(roomJid: String, avatarUrl: String) {
        val key = normalizeRoomJid(roomJid)
        val normalizedAvatar = avatarUrl.trim()
        val current = _roomAvatarUrls.value
        if (current[key] == normalizedAvatar) return
        _roomAvatarUrls.value = if (normalizedAvatar.isBlank()) {
            current - key
        } else {
            current + (key to normalizedAvatar)
        }
    }

    /**
     * Set by onConnected and cleared by disconnect. Only discoverRoomDirectory reads it, and that
     * method returns early while it is null.
     */
    private var mucManager: MultiUserChatManager? = null


    /**
     * Returns the map's live values view, not a copy.
     */
    fun getJoinedRooms(): Collection<MultiUserChat> = joinedRooms.values

    fun getJoinedRoomJids(): List<String> = joinedRooms.keys.map { it.toString() }.sorted()

    /**
     * Creates the flow on first request, so callers can subscribe before the room is joined.
     * leaveRoom, disconnect and clear drop these flows, so a collector that holds an old flow
     * needs to call again after rejoining.
     */
    fun getOccupantsFlow(roomJid: String): StateFlow<List<EntityFullJid>> =
        occupantFlows.getOrPut(normalizeRoomJid(roomJid)) { MutableStateFlow(emptyList()) }

    fun getRoomDirectoryFlow(roomJid: String): StateFlow<RoomDirectory> =
        roomDirectoryFlows.getOrPut(normalizeRoomJid(roomJid)) { MutableStateFlow(RoomDirectory()) }

    /**
     * Reads occupants directly from the joined MultiUserChat. It returns empty for an invalid JID
     * or for a room not in joinedRooms.
     */
    fun getOccupantFullJids(roomJid: String): List<EntityFullJid> {
        val jid = try {
            JidCreate.entityBareFrom(normalizeRoomJid(roomJid))
        } catch (_: Throwable) { return emptyList() }
        return joinedRooms[jid]?.occupants ?: emptyList()
    }

    /**
     * Advertises the disco#info feature and caches the MUC manager for discoverRoomDirectory. If
     * getting the manager fails, the error is reported and mucManager stays null.
     */
    fun onConnected() {
        val connection = connection ?: return

        runCatching { ServiceDiscoveryManager.getInstanceFor(connection).addFeature(DiscoverInfo.NAMESPACE) }

        mucManager = runCatching {
            MultiUserChatManager.getInstanceFor(connection)
        }.onFailure {
            reportError("initMucManager", it)
        }.getOrNull()
    }

    /**
     * Drops local room state without leaving any room on the server. Unlike leaveRoom, it keeps
     * the joined-room rows in the database, and it resets neither the listener fields nor the
     * avatar map.
     */
    fun disconnect() {
        mucManager = null
        joinedRooms.clear()
        _joinedRoomsJids.value = emptyList()
        occupantFlows.clear()
        roomDirectoryFlows.clear()
    }

    /**
     * Sorted, so the emitted list does not depend on map iteration order. An equal list does not
     * cause a new emission, because StateFlow compares values.
     */
    private fun emitJoinedRoomsSnapshot() {
        _joinedRoomsJids.value = joinedRooms.keys.map { it.toString() }.sorted()
    }

    /**
     * Looks up a room that need not be joined: it fetches room info through the MUC manager and
     * publishes a directory holding only name and description, replacing any fuller snapshot. The
     * name falls back to the JID's local part. On failure the current value is written back
     * unchanged, which also creates the flow if it did not exist. Before onConnected, or for an
     * invalid JID, it returns without doing anything.
     */
    suspend fun discoverRoomDirectory(rawRoomJid: String) {
        val mucMgr = mucManager ?: return
        val connection = connection ?: return

        val cleanJidStr = normalizeRoomJid(rawRoomJid)
        val roomJid = try {
            JidCreate.entityBareFrom(cleanJidStr)
        } catch (_: Throwable) { return }

        try {
            val discoInfo = mucMgr.getRoomInfo(roomJid)
            val directory = RoomDirectory(
                roomName = discoInfo.name?.takeIf { it.isNotBlank() } ?: roomJid.localpartOrNull?.toString(),
                description = discoInfo.description?.takeIf { it.isNotBlank() },
            )
            roomDirectoryFlows.getOrPut(cleanJidStr) { MutableStateFlow(RoomDirectory()) }.value = directory
        } catch (_: Throwable) {
            val current = roomDirectoryFlows[cleanJidStr]?.value ?: RoomDirectory()
            roomDirectoryFlows.getOrPut(cleanJidStr) { MutableStateFlow(RoomDirectory()) }.value =
                current
        }
    }

    /**
     * Publishes the joined room's occupants sorted by nickname (the resource part). A room missing
     * from joinedRooms, or a failed read, leaves the flow untouched. Unlike refreshOccupants, it
     * starts no directory rebuild.
     */
    suspend fun fetchRoomOccupants(rawRoomJid: String) {
        val cleanJidStr = normalizeRoomJid(rawRoomJid)
        val roomJid = try {
            JidCreate.entityBareFrom(cleanJidStr)
        } catch (_: Throwable) { return }

        val room = joinedRooms[roomJid] ?: return
        try {
            val occupants = room.occupants.sortedBy { it.resourceOrEmpty.toString() }
            occupantFlows.getOrPut(cleanJidStr) { MutableStateFlow(emptyList()) }.value = occupants
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns the last published snapshot without any network call, or null if no flow exists for
     * the room yet.
     */
    suspend fun getRoomInfo(rawRoomJid: String): RoomDirectory? {
        val cleanJidStr = normalizeRoomJid(rawRoomJid)
        return roomDirectoryFlows[cleanJidStr]?.value
    }

    suspend fun sendGroupMessage(
        roomJid: String,
        body: String,
        replyTo: ChatMessage? = null,
        extraExtensions: List<ExtensionElement> = emptyList(),
    ) {
        val cleanJidStr = normalizeRoomJid(roomJid)
        val jid = JidCreate.entityBareFrom(cleanJidStr)

        val room = joinedRooms[jid] ?: run {
            reportError("sendGroupMessage:$cleanJidStr", IllegalStateException(context.getString(R.string.connection_disconnected)))
            return
        }
        if (!room.isJoined) {
            reportError("sendGroupMessage:$cleanJidStr", IllegalStateException(context.getString(R.string.connection_disconnected)))
            return
        }

        val connection = connection?.takeIf { it.isConnected && it.isAuthenticated } ?: run {
            reportError("sendGroupMessage:$cleanJidStr", IllegalStateException(context.getString(R.string.connection_disconnected)))
            return
        }

        try {
            // buildGroupReplyBody leaves the body unchanged when the replied-to nickname is the
            // user's own, so replying to oneself adds no mention.
            val myNickname = joinedRooms[jid]?.nickname?.toString()
            val fallbackBody = buildGroupReplyBody(body, replyTo, myNickname)
            val message = connection.stanzaFactory.buildMessageStanza()
                .to(jid)
                .ofType(Message.Type.groupchat)
                .setBody(fallbackBody)
                .build()

            // A client-generated id is set before sending, so the stored row and the room's echo
            // of the stanza share it. When the echo comes back with the same id,
            // processRoomMessage finds the row and marks it RECEIVED instead of storing it again.
            val stanzaId = UUID.randomUUID().toString()
            message.setStanzaId(stanzaId)

            if (replyTo != null) {
                // The reply author falls back to the username from the contact JID, and the
                // preview falls back to a media placeholder text when the replied-to message has
                // no body.
                val replyAuthor = replyTo.senderNickname ?: replyTo.contactJid.toUsername()
                val replyPreview = replyTo.body.ifBlank {
                    context.getString(R.string.reply_media_attachment)
                }
                message.addExtension(
                    XmppExtensions.buildReplyReference(
                        stanzaId = replyTo.stanzaId,
                        nickname = replyAuthor,
                        body = replyPreview,
                    )
                )
            }

            // Attach prestige hats to groupchat message stanza
            val currentHats = UserPrestigeCache.current()
            message.addExtension(XmppExtensions.buildPrestigeHats(currentHats.level, currentHats.tier))

            // Attach additional extensions
            for (extension in extraExtensions) {
                message.addExtension(extension)
            }

            // Serialized after all extensions are added, so the stored rawXml and the extracted
            // media URLs match what is sent.
            val rawXml = message.toXML().toString()
            // When no user is signed in the method returns here, before anything is sent.
            val owner = getAuthenticatedUserJid() ?: return
            val nowMillis = System.currentTimeMillis()
            val senderNickname = joinedRooms[jid]?.nickname?.toString().orEmpty()
            val formattedBody = buildGroupReplyBody(body, replyTo, senderNickname)
            val mediaUrls = MessageMediaExtractor.serialize(MessageMediaExtractor.extractMediaUrls(body, rawXml))
            val isDuplicate = isDuplicateStoredMessage(
                ownerJid = owner,
                contactJid = cleanJidStr,
                isSentByMe = true,
                type = MessageType.CHAT,
                body = formattedBody,
                mediaUrlsSerialized = mediaUrls,
                senderNickname = senderNickname,
                timestamp = nowMillis,
                windowMs = 120_000L,
            )
            if (isDuplicate) {
                return
            }

            val savedMessage = ChatMessage(
                ownerJid = owner,
                contactJid = cleanJidStr,
                isGroupChat = true,
                body = formattedBody,
                timestamp = nowMillis,
                isSentByMe = true,
                status = MessageStatus.SENT,
                stanzaId = stanzaId,
                senderNickname = senderNickname.takeIf { it.isNotBlank() },
                rawXml = rawXml,
                mediaUrlsSerialized = mediaUrls,
                senderHatsSerialized = UserPrestigeCache.serializedHats(),
                replyToId = replyTo?.id,
                replyToNickname = replyTo?.senderNickname,
                replyToBody = replyTo?.body,
            )
            // The stanza is sent before the row is inserted. If the insert throws, the message has
            // gone out without a stored row, and the error is reported.
            connection.sendStanza(message)
            chatMessageDao.insertMessage(savedMessage)
        } catch (throwable: Throwable) {
            reportError("sendGroupMessage:$cleanJidStr", throwable)
        }
    }

    private fun buildGroupReplyBody(body: String, replyTo: ChatMessage?, myNickname: String?): String {
        val replyAuthor = replyTo?.senderNickname
            ?.takeIf { it.isNotBlank() && !it.equals(myNickname, ignoreCase = true) }
            ?: return body
        val mention = "@$replyAuthor"
        return if (body.contains(mention, ignoreCase = true)) body else "$mention $body"
    }

    private suspend fun isDuplicateStoredMessage(
        ownerJid: String,
        contactJid: String,
        isSentByMe: Boolean,
        type: MessageType,
        body: String,
        mediaUrlsSerialized: String,
        senderNickname: String,
        timestamp: Long,
        windowMs: Long,
    ): Boolean {
        // isGroupChat is always passed as true. How the time window and the fingerprint are
        // compared is left to the DAO.
        return chatMessageDao.duplicateMessageExists(
            ownerJid,
            contactJid,
            true,
            isSentByMe,
            type,
            body,
            mediaUrlsSerialized,
            senderNickname,
            timestamp,
            windowMs,
        )
    }

    /**
     * Performs the same local reset as disconnect, except that mucManager is kept.
     */
    fun clear() {
        joinedRooms.clear()
        _joinedRoomsJids.value = emptyList()
        occupantFlows.clear()
        roomDirectoryFlows.clear()
    }

    suspend fun saveRoom(
        roomJid: String,
        roomName: String? = null,
    ) {
        // Stores a saved-room row for the signed-in user, with the display name falling back to
        // the username part of the JID. Failures are logged, not reported or thrown.
        val cleanJidStr = normalizeRoomJid(roomJid).trim()
        if (cleanJidStr.isBlank()) return
        val ownerJid = getAuthenticatedUserJid() ?: return
        try {
            val displayName = roomName?.takeIf { it.isNotBlank() } ?: cleanJidStr.toUsername()
            savedRoomDao.insertSavedRoom(
                SavedRoom(
                    roomJid = cleanJidStr,
                    ownerJid = ownerJid,
                    roomName = displayName,
                ),
            )
        } catch (throwable: Throwable) {
            Log.e("XmppMucHandler", "Failed to save room: $cleanJidStr", throwable)
        }
    }

    /**
     * Deletes only the saved-room row; a joined room stays joined.
     */
    suspend fun removeSavedRoom(roomJid: String) {
        val userJid = getAuthenticatedUserJid() ?: return
        savedRoomDao.deleteSavedRoom(normalizeRoomJid(roomJid), userJid)
    }

    /**
     * Changes the subject of a joined room and returns whether the call succeeded. A room not in
     * joinedRooms returns false without any report. On success the directory is refreshed, and the
     * room's subject echo also updates the snapshot through processRoomMessage.
     */
    suspend fun updateRoomSubject(roomJid: String, subject: String): Boolean = withContext(Dispatchers.IO) {
        if (connection == null) return@withContext false

        val normalizedRoomJid = normalizeRoomJid(roomJid)
        val muc = joinedRooms[JidCreate.entityBareFrom(normalizedRoomJid)] ?: return@withContext false
        runCatching { muc.changeSubject(subject) }
            .onFailure { reportError("updateRoomSubject:$normalizedRoomJid", it) }
            .onSuccess { refreshRoomDirectory(normalizedRoomJid) }
            .isSuccess
    }

    /**
     * Fetches the owner configuration form with the reply timeout set to 15000 ms for the request.
     * The previous timeout is restored and replyTimeoutMutex released in finally. Unlike
     * joinWithRoomTimeout, the value is set unconditionally, so a longer connection timeout is
     * also shortened for this call. Failures are logged and rethrown, and a room without a form
     * yields null.
     */
    suspend fun getRoomConfigurationForm(roomJid: String): DataForm? = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext null
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        val entityBareJid = JidCreate.entityBareFrom(normalizedRoomJid)
        val muc = joinedRooms[entityBareJid] ?: MultiUserChatManager.getInstanceFor(conn).getMultiUserChat(entityBareJid)

        // Locked before the old timeout is read, so a concurrent join cannot change it between the
        // read and the restore.
        replyTimeoutMutex.lock()
        val oldTimeout = conn.replyTimeout
        conn.replyTimeout = 15000L
        try {
            if (muc.isJoined) {
                // Short pause before querying a room that is already joined
                delay(300)
            }
            // configurationForm asks the server for the owner form, and an error reply propagates
            // through the catch below.
            muc.configurationForm?.dataForm
        } catch (e: Exception) {
            Log.e("XmppMucHandler", "Failed to get room config form for $roomJid", e)
            throw e
        } finally {
            conn.replyTimeout = oldTimeout
            replyTimeoutMutex.unlock()
        }
    }

    /**
     * Normalizes known list fields in the caller's form in place, logs the submission with the
     * room secret redacted, and then submits through runMucAction. The room must therefore be
     * joined, and the directory is refreshed on success.
     */
    suspend fun sendRoomConfigurationForm(roomJid: String, form: FillableForm): Boolean =
        runMucAction(roomJid, "sendRoomConfigurationForm") { muc, _ ->
            sanitizeRoomConfigurationForm(form)
            logRoomConfigSubmission(roomJid, form)
            muc.sendConfigurationForm(form)
        }

    /**
     * Logs each field at debug level as name:type:values, followed by the submit form's XML. The
     * XML part is cut to 12000 characters after redaction.
     */
    private fun logRoomConfigSubmission(roomJid: String, form: FillableForm) {
        val submitForm = runCatching { form.dataFormToSubmit }.getOrNull()
        val fieldsDebug = submitForm?.fields?.joinToString("; ") { field ->
            "${field.fieldName}:${field.type}:${field.valuesAsString.joinToString(",")}"
        }.orEmpty()
        val xmlDebug = submitForm?.toXML()?.toString().orEmpty()
        val message = "room_config_submit room=$roomJid fields=${redactRoomConfigDebug(fieldsDebug)} xml=${redactRoomConfigDebug(xmlDebug).take(12000)}"
        Log.d("Talk24XmlDebug", message)
    }

    /**
     * Redacts the room secret in both representations. In the XML, the text between the next
     * <value> and </value> is replaced, ignoring case and across lines. In the field list,
     * everything after the next colon up to a semicolon or the end is replaced. Example:
     * muc#roomconfig_roomsecret:text-private:abc; next:... becomes
     * muc#roomconfig_roomsecret:[redacted]; next:...
     */
    private fun redactRoomConfigDebug(value: String): String =
        value
            .replace(Regex("""(?is)(muc#roomconfig_roomsecret.*?<value>).*?(</value>)"""), "$1[redacted]$2")
            .replace(Regex("""(?is)(roomsecret.*?:).*?(;|$)"""), "$1[redacted]$2")

    /**
     * Rewrites four list fields to the listed values, mapping synonyms first. An unknown or empty
     * value falls back to the field's default. Example: allowpm Members becomes members and then
     * participants, allowpm friends becomes anyone, and a blank whois becomes moderators. Fields
     * that are absent from the form are left alone.
     */
    private fun sanitizeRoomConfigurationForm(form: FillableForm) {
        sanitizeSingleRoomConfigValue(form, "muc#roomconfig_allowpm", listOf("anyone", "participants", "moderators", "none"), "anyone", mapOf(
            "everyone" to "anyone",
            "everybody" to "anyone",
            "all" to "anyone",
            "true" to "anyone",
            "yes" to "anyone",
            "1" to "anyone",
            "participant" to "participants",
            "occupant" to "participants",
            "occupants" to "participants",
            "member" to "participants",
            "members" to "participants",
            "moderator" to "moderators",
            "admin" to "moderators",
            "admins" to "moderators",
            "nobody" to "none",
            "no one" to "none",
            "false" to "none",
            "no" to "none",
            "0" to "none"
        ))
        // This field uses nobody rather than none, so none maps to nobody here, the opposite of
        // the allowpm mapping. Participant-like values collapse to anyone because the field has no
        // participants option.
        sanitizeSingleRoomConfigValue(form, "allow_private_messages_from_visitors", listOf("anyone", "moderators", "nobody"), "anyone", mapOf(
            "everyone" to "anyone",
            "everybody" to "anyone",
            "all" to "anyone",
            "true" to "anyone",
            "yes" to "anyone",
            "1" to "anyone",
            "participants" to "anyone",
            "participant" to "anyone",
            "occupants" to "anyone",
            "members" to "anyone",
            "moderator" to "moderators",
            "admins" to "moderators",
            "admin" to "moderators",
            "none" to "nobody",
            "no one" to "nobody",
            "false" to "nobody",
            "no" to "nobody",
            "0" to "nobody"
        ))
        sanitizeSingleRoomConfigValue(form, "muc#roomconfig_whois", listOf("moderators", "anyone"), "moderators", mapOf(
            "moderator" to "moderators",
            "admins" to "moderators",
            "admin" to "moderators",
            "owners" to "moderators",
            "owner" to "moderators",
            "everyone" to "anyone",
            "everybody" to "anyone",
            "all" to "anyone",
            "true" to "anyone",
            "yes" to "anyone",
            "1" to "anyone"
        ))
        // Presence broadcast takes several values: plural role names map to singular ones, and if
        // no valid value remains, all three roles are written.
        sanitizeMultiRoomConfigValue(form, "muc#roomconfig_presencebroadcast", listOf("moderator", "participant", "visitor"), listOf("moderator", "participant", "visitor"), mapOf(
            "moderators" to "moderator",
            "participants" to "participant",
            "visitors" to "visitor"
        ))
    }

    /**
     * Trims and lower-cases only the first value, maps it through the aliases, and keeps it if
     * allowed; otherwise the default is written. If setting the answer fails, the failure is
     * logged and the form keeps its previous answer for the field.
     */
    private fun sanitizeSingleRoomConfigValue(
        form: FillableForm,
        fieldName: String,
        allowedValues: List<String>,
        defaultValue: String,
        aliases: Map<String, String>,
    ) {
        val field = form.getField(fieldName) ?: return
        val value = field.firstValue?.trim()?.lowercase().orEmpty()
        val normalized = aliases[value] ?: value
        val safeValue = normalized.takeIf { it in allowedValues } ?: defaultValue
        runCatching { form.setAnswer(fieldName, safeValue) }
            .onFailure { Log.w("XmppMucHandler", "Failed to sanitize room config field $fieldName", it) }
    }


    /**
     * Values are also split on newlines, so a single value holding several lines counts as several
     * entries. Duplicates are removed, keeping the order of first occurrence. Example:
     * [Moderators, participant\nfoo] becomes [moderator, participant], because foo is not allowed.
     */
    private fun sanitizeMultiRoomConfigValue(
        form: FillableForm,
        fieldName: String,
        allowedValues: List<String>,
        defaultValues: List<String>,
        aliases: Map<String, String>
    ) {
        val field = form.getField(fieldName) ?: return

        val rawValues = field.getValuesAsString()
            .flatMap { value -> value.split('\n') }
            .map { value -> value.trim().lowercase(Locale.ROOT) }
            .map { value -> aliases[value] ?: value }
            .filter { value -> value in allowedValues }
            .distinct()

        // Nothing usable left in the field: fall back to the defaults.
        val safeValues = rawValues.ifEmpty { defaultValues }

        try {
            form.setAnswer(fieldName, safeValues)
        } catch (error: Throwable) {
            Log.w("XmppMucHandler", "Failed to sanitize room config field $fieldName", error)
        }
    }

    /**
     * Kick, ban and the affiliation and voice changes below all go through runMucAction. The room
     * must be in joinedRooms, the server call runs on the IO dispatcher, errors are reported and
     * returned as false, and the directory is refreshed on success. A kick addresses the occupant
     * by nickname, and a missing reason is sent as an empty string.
     */
    suspend fun kickParticipant(
        roomJid: String,
        nickname: String,
        reason: String? = null
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "kickParticipant",
        action = { muc, _ ->
            muc.kickParticipant(Resourcepart.from(nickname), reason?.trim().orEmpty())
        }
    )

    /**
     * The ban target is passed through normalizeUserJid. The affiliation calls below parse the JID
     * exactly as given.
     */
    suspend fun banParticipant(
        roomJid: String,
        bareJid: String,
        reason: String? = null
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "banParticipant",
        action = { muc, _ ->
            muc.banUser(JidCreate.entityBareFrom(normalizeUserJid(bareJid)), reason?.trim().orEmpty())
        }
    )

    suspend fun unbanParticipant(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "unbanParticipant",
        action = { muc, _ ->
            muc.revokeMembership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun grantMembership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "grantMembership",
        action = { muc, _ ->
            muc.grantMembership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun revokeMembership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "revokeMembership",
        action = { muc, _ ->
            muc.revokeMembership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun grantAdmin(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "grantAdmin",
        action = { muc, _ ->
            muc.grantAdmin(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun revokeAdmin(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "revokeAdmin",
        action = { muc, _ ->
            muc.revokeAdmin(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun grantOwnership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "grantOwnership",
        action = { muc, _ ->
            muc.grantOwnership(JidCreate.entityBareFrom(bareJid))
        }
    )

    suspend fun revokeOwnership(
        roomJid: String,
        bareJid: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "revokeOwnership",
        action = { muc, _ ->
            muc.revokeOwnership(JidCreate.entityBareFrom(bareJid))
        }
    )

    /**
     * Mute and unmute change voice by nickname, so they act on whichever occupant currently uses
     * that nickname.
     */
    suspend fun muteParticipant(
        roomJid: String,
        nickname: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "muteParticipant",
        action = { muc, _ ->
            muc.revokeVoice(Resourcepart.from(nickname))
        }
    )

    suspend fun unmuteParticipant(
        roomJid: String,
        nickname: String
    ): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "unmuteParticipant",
        action = { muc, _ ->
            muc.grantVoice(Resourcepart.from(nickname))
        }
    )

    /**
     * Returns the room JID with the name of the first disco identity, or the username part of the
     * JID when there is no identity. It returns null without a connection or when disco fails. The
     * JID is used as passed, without normalizing.
     */
    suspend fun getRoomDetails(roomJid: String): DiscoveredRoom? {
        return withContext(Dispatchers.IO) {
            val currentConnection = getConnection() ?: return@withContext null
            val discoveryManager = ServiceDiscoveryManager.getInstanceFor(currentConnection)

            runCatching {
                val info = discoveryManager.discoverInfo(JidCreate.from(roomJid))
                val name = info.identities.firstOrNull()?.name ?: roomJid.toUsername()
                DiscoveredRoom(roomJid, name)
            }.getOrNull()
        }
    }

    /**
     * Counts the room's disco#items. It returns zero both for an empty item list and for a failure
     * or a missing connection.
     */
    suspend fun getRoomOccupantsCount(roomJid: String): Int {
        return withContext(Dispatchers.IO) {
            val currentConnection = getConnection() ?: return@withContext 0
            val discoveryManager = ServiceDiscoveryManager.getInstanceFor(currentConnection)

            runCatching {
                discoveryManager.discoverItems(JidCreate.from(roomJid)).items.size
            }.getOrDefault(0)
        }
    }

    /**
     * Prefers the distinct, non-blank nicknames of the locally joined room. If the room is not
     * joined or has no named occupants, it asks the server through disco#items and uses each
     * item's name, or the resource of its JID. It returns empty without a connection or on
     * failure.
     */
    suspend fun getRoomOccupantList(roomJid: String): List<String> {
        return withContext(Dispatchers.IO) {
            val currentConnection = getConnection() ?: return@withContext emptyList()
            val normalizedRoomJid = normalizeRoomJid(roomJid)

            val localOccupants = runCatching { JidCreate.entityBareFrom(normalizedRoomJid) }
                .getOrNull()
                ?.let { joinedRooms[it] }
                ?.occupants
                ?.mapNotNull { occupant ->
                    occupant.resourceOrEmpty.toString().takeIf { it.isNotBlank() }
                }
                .orEmpty()

            if (localOccupants.isNotEmpty()) {
                return@withContext localOccupants.distinct()
            }

            val discoveryManager = ServiceDiscoveryManager.getInstanceFor(currentConnection)
            runCatching {
                discoveryManager.discoverItems(JidCreate.from(normalizedRoomJid)).items.map { item ->
                    item.name ?: item.entityID.resourceOrEmpty.toString()
                }
            }.getOrDefault(emptyList())
        }
    }

    /**
     * The room is gone afterwards, so no refresh is requested. Its local state is cleared as on
     * leaving (joinedRooms, the stored row, the flows) only if destroy did not throw.
     */
    suspend fun destroyRoom(roomJid: String, reason: String? = null): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "destroyRoom",
        refreshAfterSuccess = false,
        action = { muc, _ ->
            muc.destroy(reason, null)
            leaveRoom(roomJid)
        }
    )

    /**
     * If the server refuses the new nickname, the error is reported and the method returns false.
     */
    suspend fun changeNickname(roomJid: String, newNickname: String): Boolean = runMucAction(
        roomJid = roomJid,
        actionName = "changeNickname",
        action = { muc, _ ->
            muc.changeNickname(Resourcepart.from(newNickname))
        }
    )

    /**
     * Sends the MUC invitation and then an ordinary chat message to the invitee, containing the
     * invitation text and a muc: link to the room. No directory refresh follows. The second
     * message's errors are only logged, so the result depends on the MUC invitation alone.
     */
    suspend fun inviteToRoom(
        roomJid: String,
        userJid: String,
        reason: String? = null
    ): Boolean = runMucAction(roomJid, "inviteToRoom", false) { muc, _ ->
        val invitee = JidCreate.entityBareFrom(normalizeUserJid(userJid))
        val safeReason = reason?.trim().orEmpty()

        muc.invite(invitee, safeReason)
        sendRoomInvitationFallback(invitee.toString(), normalizeRoomJid(roomJid), safeReason)
    }


    /**
     * Stores an incoming invitation twice: as a ROOM_INVITATION row in a per-room invitation
     * conversation, and as a NOTIFICATION row in the system conversation. It does nothing for a
     * blank room or without a signed-in user, or when one of the 20 most recent rows of that
     * invitation conversation is an invitation from the same bare inviter less than ten minutes
     * away.
     */
    suspend fun handleIncomingRoomInvitation(
        roomJid: String,
        inviterJid: String,
        reason: String,
        rawXml: String
    ) {
        if (roomJid.isBlank()) return

        val myJid = getAuthenticatedUserJid() ?: return
        // A blank inviter is recorded as the system notification JID, so invitations without an
        // inviter deduplicate against each other.
        val effectiveInviter = inviterJid.ifBlank { SYSTEM_NOTIFICATION_JID }
        val invitationBody = buildRoomInvitationBody(roomJid, reason)

        // Example: invitations for one room from inviter/x at minute 0 and inviter/y at minute 5
        // compare equal once the resource is stripped, so the second is dropped. A third
        // invitation at minute 11 is stored, because the only stored one is 11 minutes old.
        val recentMessages = chatMessageDao.getRecentMessages("room-invitation:$roomJid", 20, myJid)
        // An invitation from the same inviter within the last ten minutes counts as a duplicate
        val isDuplicate = recentMessages.any { message ->
            message.type == MessageType.ROOM_INVITATION &&
                message.participantJid?.substringBefore("/")?.equals(effectiveInviter.substringBefore("/"), ignoreCase = true) == true &&
                kotlin.math.abs(message.timestamp - System.currentTimeMillis()) < ROOM_INVITATION_DEDUPE_WINDOW_MS
        }

        if (isDuplicate) {
            Log.d(TAG, "Filtered duplicate room invitation from ${effectiveInviter.toUsername()} to ${roomJid.toUsername()}")
            return
        }

        val inviterDisplay = inviterJid.toUsername()
        val roomDisplay = roomJid.toUsername()
        // The stanzaId includes the current time, so a repeat invitation outside the ten-minute
        // window still gets its own id.
        val invitationMessage = ChatMessage(
            ownerJid = myJid,
            contactJid = "room-invitation:$roomJid",
            body = invitationBody,
            timestamp = System.currentTimeMillis(),
            isSentByMe = false,
            status = MessageStatus.RECEIVED,
            stanzaId = "room-invite:$roomJid:$inviterJid:${invitationBody.hashCode()}:${System.currentTimeMillis()}",
            senderNickname = inviterDisplay,
            rawXml = rawXml,
            type = MessageType.ROOM_INVITATION,
            participantJid = effectiveInviter
        )
        chatMessageDao.insertMessage(invitationMessage)

        val notifId = "room-invite-notice:$roomJid:$inviterJid:${invitationBody.hashCode()}:${System.currentTimeMillis()}"
        val notifBody = getContext().getString(R.string.room_invitation_notification_body, roomDisplay, inviterDisplay)
        val systemTitle = getContext().getString(R.string.system_notifications_title)
        val notificationMessage = ChatMessage(
            ownerJid = myJid,
            contactJid = SYSTEM_NOTIFICATION_JID,
            body = notifBody,
            timestamp = System.currentTimeMillis(),
            isSentByMe = false,
            status = MessageStatus.RECEIVED,
            stanzaId = notifId,
            senderNickname = systemTitle,
            rawXml = rawXml,
            type = MessageType.NOTIFICATION,
            participantJid = effectiveInviter
        )
        chatMessageDao.insertMessage(notificationMessage)
        // No alert here: the invitation listener, this function's only caller, has already shown
        // the one alert for this invitation.
    }

    /**
     * Sends a normal chat message to the invitee's bare JID with the invitation body. Errors are
     * logged and not passed on.
     */
    private fun sendRoomInvitationFallback(inviteeJid: String, roomJid: String, password: String) {
        val connection = getConnection() ?: return
        try {
            connection.sendStanza(
                connection.stanzaFactory.buildMessageStanza()
                    .to(JidCreate.entityBareFrom(inviteeJid))
                    .setBody(buildRoomInvitationBody(roomJid, password))
                    .build()
            )
            Log.d(TAG, "Sent room invitation fallback to $inviteeJid for $roomJid")
        } catch (e: Throwable) {
            Log.w(TAG, "Room invitation fallback failed for $inviteeJid -> $roomJid", e)
        }
    }

    /**
     * The body consists of the localized title, a newline, then the trimmed reason followed by an
     * empty line when present, and finally muc: with the room JID. Example with reason Join us:
     * the title line, Join us, an empty line, muc:room@service.
     */
    private fun buildRoomInvitationBody(roomJid: String, passwordReason: String): String {
        val cleanedReason = passwordReason.trim()
        return buildString {
            append(getContext().getString(R.string.room_invitation_title))
            append('\n')
            if (cleanedReason.isNotBlank()) {
                append(cleanedReason)
                append("\n\n")
            }
            append("muc:")
            append(roomJid)
        }
    }

    /**
     * Looks up the joined MultiUserChat by normalized JID on the IO dispatcher, runs the action
     * with it and the normalized JID, and refreshes the directory unless told not to. Any
     * Throwable, including the not-joined error, is logged, passed to reportError under the key
     * actionName:room, and turned into false.
     */
    private suspend fun runMucAction(
        roomJid: String,
        actionName: String,
        refreshAfterSuccess: Boolean = true,
        action: suspend (MultiUserChat, String) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        val normalizedRoomJid = normalizeRoomJid(roomJid)
        try {
            val roomJ = JidCreate.entityBareFrom(normalizedRoomJid)
            // error() throws IllegalStateException, so a room missing from joinedRooms reaches the
            // catch below and no server request is made.
            val muc = joinedRooms[roomJ] ?: error("Room is not joined: $normalizedRoomJid")
            action(muc, normalizedRoomJid)
            if (refreshAfterSuccess) {
                refreshRoomDirectory(normalizedRoomJid)
            }
            true
        } catch (e: Throwable) {
            Log.e(TAG, "MUC action failed [$actionName] for $normalizedRoomJid", e)
            reportError("$actionName:$normalizedRoomJid", e)
            false
        }
    }

    internal data class RoomService(val roomJid: String) {
        val room: String = roomJid.substringBefore("@").trim()
        val service: String = roomJid.substringAfter("@", "").trim()
        val commandHost: String = service.removePrefix("conference.").ifBlank { service }
    }

    /**
     * Converts the listener arguments to strings, using the bare inviter JID, empty strings for
     * nulls, and the full invitation message XML as rawXml.
     */
    private suspend fun handleMucInvitation(handler: XmppMucHandler, room: MultiUserChat?, inviter: EntityJid?, reason: String?, message: Message?) {
        val roomText = room?.room?.toString().orEmpty()
        val inviterText = inviter?.asBareJid()?.toString().orEmpty()
        val reasonText = reason.orEmpty()
        val messageText = message?.toXML()?.toString().orEmpty()
        handler.handleIncomingRoomInvitation(roomText, inviterText, reasonText, messageText)
    }

    /**
     * Stores a JOIN row for a participant who entered the room, subject to the 30-second throttle.
     * The participant is identified by the real JID when the occupant entry reveals it, and
     * otherwise by the occupant JID room@service/nick.
     */
    private suspend fun onParticipantJoined(p: EntityFullJid, handler: XmppMucHandler, normalizedRoomJid: String, muc: MultiUserChat) {
        val occ = runCatching { muc.getOccupant(p) }.getOrNull()

        val senderJid = occ?.jid?.toString() ?: p.toString()
        val senderNick = p.resourceOrEmpty.toString()
        if (!handler.shouldStoreRoomStatusEvent(normalizedRoomJid, "join", senderNick, senderJid)) return

        val myJid = handler.getAuthenticatedUserJid() ?: return
        // senderHatsSerialized is the occupant's hats joined by commas, or empty if that read fails.
        handler.chatMessageDao.insertMessage(
            ChatMessage(
                ownerJid = myJid, 
                contactJid = normalizedRoomJid, 
                body = "", 
                timestamp = System.currentTimeMillis(), 
                isSentByMe = false, 
                isGroupChat = true, 
                type = MessageType.JOIN, 
                senderNickname = senderNick, 
                participantJid = senderJid, 
                senderHatsSerialized = runCatching { XmppExtensions.parseHats(muc.getOccupantPresence(p)).joinToString(",") }.getOrDefault("")
            ) 
        )
    }

    /**
     * Works like onParticipantJoined but stores a LEAVE row without hats. If the occupant lookup
     * fails, the occupant JID identifies the participant.
     */
    private suspend fun onParticipantLeft(p: EntityFullJid, handler: XmppMucHandler, normalizedRoomJid: String, muc: MultiUserChat) {
        val occ = runCatching { muc.getOccupant(p) }.getOrNull()

        val senderJid = occ?.jid?.toString() ?: p.toString()
        val senderNick = p.resourceOrEmpty.toString()
        if (!handler.shouldStoreRoomStatusEvent(normalizedRoomJid, "leave", senderNick, senderJid)) return

        val myJid = handler.getAuthenticatedUserJid() ?: return
        handler.chatMessageDao.insertMessage(
            ChatMessage(
                ownerJid = myJid, 
                contactJid = normalizedRoomJid, 
                body = "", 
                timestamp = System.currentTimeMillis(), 
                isSentByMe = false, 
                isGroupChat = true, 
                type = MessageType.LEAVE, 
                senderNickname = senderNick, 
                participantJid = senderJid
            ) 
        )
    }

    /**
     * Decides what a groupchat stanza becomes, in this order. A subject only updates the snapshot.
     * Audio stage and realtime entertainment events go to their callbacks and are not stored,
     * while entertainment results are dispatched and then stored. Any other message can be dropped
     * by room muting, emptiness, the clear timestamp, the stanza-id check, or content and
     * fingerprint dedupe; a stored live entry message then triggers a card, and a live chat
     * message from someone else notifies.
     */
    private suspend fun processRoomMessage(
        subject: String?,
        body: String,
        roomJid: String,
        stanza: Stanza,
        from: Jid,
        activeConnection: AbstractXMPPConnection
    ) {
        val isSubjectChange = !subject.isNullOrBlank()
        var text = if (isSubjectChange) subject!! else body

        // A subject change only updates the room's subject snapshot.
        if (isSubjectChange) {
            updateRoomSubjectSnapshot(roomJid, text)
            return
        }

        if (isTalk24AudioStageEvent(text)) {
            onAudioStageEvent(roomJid)
            return
        }

        // An event with a delay element is treated as history and not dispatched. A realtime event
        // is dropped either way.
        val delayedEarly = DelayInformation.from(stanza) != null
        if (isTalk24EntertainmentRealtimeEvent(text)) {
            if (!delayedEarly) {
                onEntertainmentEvent(parseTalk24EntertainmentEvent(roomJid, text, false))
            }
            return
        }
        if (isTalk24EntertainmentResult(text) && !delayedEarly) {
            onEntertainmentEvent(parseTalk24EntertainmentEvent(roomJid, text, true))
        }

        // The cast holds because the groupchat listener forwards only Message stanzas.
        val rawXml = (stanza as Message).toXML().toString()
        // Entry messages are not subject to room muting, and the text parsed from an entry message
        // replaces the body when it is present.
        val talk24Entry = parseTalk24EntryMessage(text, rawXml)

        if (talk24Entry == null) {
            if (isMessagesMuted.invoke(roomJid, true)) {
                return
            }
        }

        if (talk24Entry != null) {
            text = talk24Entry.text ?: text
        }
        text = text.trim()

        val mediaUrls = MessageMediaExtractor.extractMediaUrls(body, rawXml)
        // A message with no text and no media URLs is dropped, while a message with only media is
        // kept with empty text.
        if (text.isBlank() && mediaUrls.isEmpty() && !isSubjectChange) {
            android.util.Log.d("XmppMucHandler", "Skipping empty/unsupported group message from $from")
            return
        }

        val stanzaId = stanza.stanzaId
        val senderNick = from.resourceOrEmpty.toString()
    
        val room = joinedRooms[from.asBareJid()]
        val myNick = room?.nickname?.toString()
        val occupantJid = MUCUser.from(stanza)?.item?.jid
        val myBareJid = activeConnection.user?.asBareJid()
        // A message counts as the user's own when the room reveals the sender's real JID and it
        // matches the user's bare JID, or when the sender nickname equals the user's nickname in
        // this room.
        val isOwn = (occupantJid != null && occupantJid.asBareJid() == myBareJid) ||
                    (senderNick.isNotBlank() && senderNick == myNick)
    
        val ownerUid = getAuthenticatedUserJid.invoke() ?: return
    
        val delayInfo = DelayInformation.from(stanza)
        val isDelayed = delayInfo != null
        // A history message keeps its delay stamp as its timestamp, so it sorts by original send
        // time; a live message uses the local receive time.
        val finalTimestamp = delayInfo?.stamp?.time ?: System.currentTimeMillis()

        val clearedAt = getLastClearedTimestamp.invoke(roomJid)
        // Messages stamped before the user last cleared this room are dropped, so replayed history
        // from before the clear is not stored again.
        if (finalTimestamp < clearedAt) return

        // A known stanza id means the message is already stored, such as the room's echo of a
        // message sent by sendGroupMessage. The row is only marked RECEIVED. A live entry message
        // stamped less than 5 seconds ago still triggers its card from the stored row.
        if (stanzaId != null) {
            val exists = chatMessageDao.messageExistsByStanzaId(stanzaId, ownerUid)
            if (exists) {
                if (stanza.type == Message.Type.groupchat) {
                    chatMessageDao.updateMessageStatus(stanzaId, MessageStatus.RECEIVED, ownerUid)
                }
            
                if (talk24Entry != null && !isDelayed) {
                    val timestampDiff = System.currentTimeMillis() - finalTimestamp
                    if (timestampDiff < 5000) {
                        val msg = chatMessageDao.getMessageByStanzaId(stanzaId, ownerUid)
                        if (msg != null) triggerEntryCard(msg, roomJid)
                    }
                }
                return 
            }
        }

        // The replied-to row is looked up by the stanza id in the reference. If it is not stored
        // locally, replyToId stays null, but the nickname and body from the reference are still
        // saved.
        val replyRef = XmppExtensions.parseReplyReference(stanza)
        val replyTo = replyRef?.stanzaId?.let {
            chatMessageDao.getMessageByStanzaId(it, ownerUid)
        }

        // Entry messages take precedence. A message without a nickname comes from the room's bare
        // JID and is stored as NOTIFICATION.
        val messageType = when {
            talk24Entry != null -> MessageType.ENTRY_MESSAGE
            isSubjectChange -> MessageType.SUBJECT_CHANGE
            senderNick.isBlank() -> MessageType.NOTIFICATION
            else -> MessageType.CHAT
        }

        val normalizedMedia = MessageMediaExtractor.serialize(mediaUrls)
        // Content dedupe applies to ordinary groupchat messages whose raw body is not blank. Any
        // of the 50 most recent rows with the same text and nickname, of type CHAT and within one
        // hour of this timestamp, causes a drop. Example: the same hello from alice stamped 40
        // minutes apart is stored once. Messages with only media skip this check.
        val shouldCheckSemanticDuplicate = talk24Entry == null &&
            stanza.type == Message.Type.groupchat &&
            (body.isNotBlank() || isSubjectChange)
        val hasSemanticDuplicate = if (shouldCheckSemanticDuplicate) {
            chatMessageDao.getRecentMessages(roomJid, 50, ownerUid).any { recent ->
                if (recent.body != text) return@any false
                if (isSubjectChange) {
                    recent.type == MessageType.SUBJECT_CHANGE &&
                        abs(recent.timestamp - finalTimestamp) < 24 * 60 * 60_000
                } else {
                    abs(recent.timestamp - finalTimestamp) < 60 * 60_000 &&
                        recent.type == MessageType.CHAT &&
                        recent.senderNickname == senderNick
                }
            }
        } else {
            false
        }

        if (hasSemanticDuplicate) {
            android.util.Log.d(
                "XmppMucHandler",
                "Filtered duplicate ${if (isSubjectChange) "subject" else "message"} by content: $text",
            )
            return
        }

        // The fingerprint check uses a window of one hour around history messages and two minutes
        // around live ones (3600000 ms and 120000 ms).
        val dedupeWindowMs = if (isDelayed) 60 * 60_000L else 2 * 60_000L
        val isDuplicate = isDuplicateStoredMessage(
            ownerJid = ownerUid,
            contactJid = roomJid,
            isSentByMe = isOwn,
            type = messageType,
            body = text,
            mediaUrlsSerialized = normalizedMedia,
            senderNickname = senderNick,
            timestamp = finalTimestamp,
            windowMs = dedupeWindowMs,
        )

        if (isDuplicate) {
            android.util.Log.d(
                "XmppMucHandler",
                "Filtered duplicate group message by stable fingerprint: room=$roomJid nick=$senderNick",
            )
            return
        }

        // A message without a stanza id gets a random one, so later copies cannot be matched by id
        // and depend on the content checks above. participantJid holds the entry kind for entry
        // messages and the real occupant JID otherwise.
        val entity = ChatMessage(
            ownerJid = ownerUid,
            contactJid = roomJid,
            body = text,
            timestamp = finalTimestamp,
            isSentByMe = isOwn,
            status = MessageStatus.RECEIVED,
            stanzaId = stanzaId ?: java.util.UUID.randomUUID().toString(),
            isGroupChat = true,
            senderNickname = senderNick,
            rawXml = rawXml,
            mediaUrlsSerialized = normalizedMedia,
            type = messageType,
            participantJid = talk24Entry?.kind ?: occupantJid?.toString(),
            replyToId = replyTo?.id,
            replyToNickname = replyRef?.nickname,
            replyToBody = replyRef?.body,
            senderHatsSerialized = XmppExtensions.parseHats(stanza).joinToString(",")
        )
        // insertMessage returns the local row id, which is copied into the message passed to the
        // entry card.
        val localId = chatMessageDao.insertMessage(entity)
    
        // Entry cards are shown only for live (non-delayed) entries.
        if (talk24Entry != null && !isDelayed) {
            triggerEntryCard(entity.copy(id = localId), roomJid)
        }
    
        // Notify only for live chat messages from other occupants.
        val shouldShowNotification = !isOwn && 
                                    talk24Entry == null && 
                                    !isSubjectChange && 
                                    !isDelayed &&
                                    senderNick.isNotBlank() &&
                                    entity.type == MessageType.CHAT

        if (shouldShowNotification) {
            // The notification uses the raw body rather than the trimmed text, with a placeholder
            // when that body is blank (a message with only media).
            val notificationBody = if (body.isBlank()) context.getString(R.string.media_notif_placeholder) else body
            maybeNotify.invoke(roomJid, notificationBody, true, stanza.from?.toString())
        }
    }
}
