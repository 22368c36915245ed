package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smackx.muc.ParticipantStatusListener
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.data.JoinedRoomDao
import org.zentadex.talk24.data.SavedRoomDao
import org.zentadex.talk24.model.JoinedRoom
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.util.toUsername

class XmppMucHandler(
    private val joinedRoomDao: JoinedRoomDao,
    private val savedRoomDao: SavedRoomDao,
    private val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    private val resolveRoomNickname: (String) -> String,
    private val reportError: (String, Throwable) -> Unit,
    private val joinedRooms: ConcurrentHashMap<EntityBareJid, MultiUserChat>,
    private val recentRoomStatusEvents: ConcurrentHashMap<String, Long>
) : XmppBaseHandler() {

    suspend fun joinRoom(roomJid: String, nickname: String, password: String?): String = withContext(Dispatchers.IO) {
        val connection = connection ?: return@withContext ""
        if (!connection.isAuthenticated) return@withContext ""

        val normalizedRoomJid = normalizeRoomJid(roomJid)
        if (normalizedRoomJid.isBlank()) return@withContext ""

        val resolvedNickname = resolveRoomNickname(nickname)
        val mucManager = MultiUserChatManager.getInstanceFor(connection)
        val jid = JidCreate.entityBareFrom(normalizedRoomJid)
        // Reuses the cached instance so isJoined reflects an earlier join and the listeners below
        // are not added a second time.
        val muc = joinedRooms[jid] ?: mucManager.getMultiUserChat(jid)

        try {
            if (!muc.isJoined) {
                try {
                    joinWithRoomTimeout(connection, muc, resolvedNickname, password)
                } catch (error: Exception) {
                    val message = error.message.orEmpty().lowercase()
                    // A timeout returns "" without throwing, caching the room, storing it or
                    // adding listeners.
                    if (error is SmackException.NoResponseException) {
                        Log.i("XmppMucHandler", "Join timed out for $normalizedRoomJid, but this might be expected if CAPTCHA was issued.")
                        return@withContext ""
                    }
                    if (message.contains("not-found") || message.contains("does not exist")) {
                        Log.i("XmppMucHandler", "Room not found on server: $normalizedRoomJid")
                    }
                    // Only a nickname conflict is retried. Every other error, including the
                    // not-found case logged above, goes to the outer catch.
                    if (!message.contains("conflict")) throw error
                    // Retries once with a suffix of 0–999 from the clock, e.g. "alice" at a time
                    // ending in ...437 becomes "alice_437". A second conflict is thrown.
                    val fallbackNickname = "${resolvedNickname}_${System.currentTimeMillis() % 1000}"
                    joinWithRoomTimeout(connection, muc, fallbackNickname, password)
                }
                muc.addParticipantListener {
                    refreshOccupants(normalizedRoomJid)
                }
                setupParticipantStatusListener(muc, normalizedRoomJid)
            }

            // The room is cached and written to both DAOs only when an authenticated user JID is
            // available.
            val userJid = getAuthenticatedUserJid() ?: return@withContext ""
            joinedRooms[jid] = muc
            joinedRoomDao.insertRoom(JoinedRoom(normalizedRoomJid, userJid, resolvedNickname))
            savedRoomDao.insertSavedRoom(SavedRoom(normalizedRoomJid, userJid, normalizedRoomJid.toUsername()))
            refreshOccupants(normalizedRoomJid)
            emitJoinedRoomsSnapshot()
            normalizedRoomJid
        } catch (error: Exception) {
            // Expected policy rejections are logged at info level instead of reported. In both
            // cases the error is rethrown to the caller.
            if (isExpectedRoomUnavailableJoinFailure(error)) {
                Log.i("XmppMucHandler", "Join rejected by room policy for $normalizedRoomJid")
            } else {
                reportError("joinRoom:$normalizedRoomJid", error)
            }
            throw error
        }
    }

    /**
     * item_not_found always counts as expected. forbidden and not_allowed count only with a policy
     * message, and other stanza errors never do. Errors that are not XMPP errors are judged by
     * their message alone.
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
     * Expects a lowercased message. The phrases cover Arabic and German server texts as well as
     * English.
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

    private fun isTalk24AudioStageEvent(body: String): Boolean {
        return body.trim().startsWith("[[TALK24_AUDIO_STAGE_EVENT", ignoreCase = true)
    }

    private fun joinWithRoomTimeout(
        connection: AbstractXMPPConnection,
        muc: MultiUserChat,
        nickname: String,
        password: String?
    ) {
        val previousReplyTimeout = connection.replyTimeout
        // Raises the connection-wide reply timeout to 90 s only when it is lower, so a join
        // waiting on a slow room is not cut off. Other requests sent during the join also get the
        // longer timeout.
        if (previousReplyTimeout < 90000L) {
            connection.replyTimeout = 90000L
        }
        try {
            if (!password.isNullOrBlank()) {
                muc.join(Resourcepart.from(nickname), password)
            } else {
                muc.join(Resourcepart.from(nickname))
            }
            publishRoomPrestigePresence(connection, muc, Presence.Mode.available, null)
        } finally {
            // Restored in finally so a failed join never leaves the 90 s timeout on the
            // connection.
            connection.replyTimeout = previousReplyTimeout
        }
    }

    private fun setupParticipantStatusListener(muc: MultiUserChat, normalizedRoomJid: String) {
        muc.addParticipantStatusListener(object : ParticipantStatusListener {
            override fun joined(participant: EntityFullJid?) {
                refreshOccupants(normalizedRoomJid)
                if (participant != null) {
                    // Only non-null participants are passed on, in a coroutine so the listener
                    // thread is not blocked.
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

    private fun shouldStoreRoomStatusEvent(
        roomJid: String,
        event: String,
        nickname: String,
        participantJid: String
    ): Boolean {
        val now = System.currentTimeMillis()
        // Keys on the participant JID when present, else the nickname. The key is lowercased so
        // case variants share one cooldown.
        val participantKey = participantJid.takeIf { it.isNotBlank() } ?: nickname
        val key = "$roomJid|$event|${participantKey.lowercase()}"
        // A missing key reads as 0, so the first event for a key always passes.
        val lastTime = recentRoomStatusEvents[key] ?: 0L
        // Example: an event at t=10 000 ms and a repeat at t=35 000 ms gives 25 000 < 30 000, so
        // the repeat is dropped.
        if (now - lastTime < 30000L) return false // 30-second cooldown
        recentRoomStatusEvents[key] = now
        // Cleanup old entries once the map grows large
        if (recentRoomStatusEvents.size > 500) {
            // Only entries older than 5 min are removed, so the map can stay above 500 while all
            // entries are recent.
            recentRoomStatusEvents.entries.removeIf { now - it.value > 300000L } // 5 mins
        }
        return true
    }
}
