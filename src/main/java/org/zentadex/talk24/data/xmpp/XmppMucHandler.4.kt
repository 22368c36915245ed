package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.data.JoinedRoomDao
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.util.UserPrestigeCache
import org.zentadex.talk24.util.XmppExtensions

class XmppMucHandler(
    private val joinedRoomDao: JoinedRoomDao,
    private val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    getScope: () -> CoroutineScope,
    getConnection: () -> AbstractXMPPConnection?,
) : XmppBaseHandler(getScope, getConnection) {

    private companion object

    private val joinedRooms = ConcurrentHashMap<EntityBareJid, MultiUserChat>()
    private val occupantFlows =
        ConcurrentHashMap<String, MutableStateFlow<List<org.jxmpp.jid.EntityFullJid>>>()
    private val roomDirectoryFlows =
        ConcurrentHashMap<String, MutableStateFlow<RoomDirectory>>()
    suspend fun leaveRoom(roomJid: String) {
        val sanitizedJid = normalizeRoomJid(roomJid)
        if (sanitizedJid.isBlank()) {
            return
        }
        // An invalid JID throws here, before any local state is cleared.
        val bareJid: EntityBareJid = JidCreate.entityBareFrom(sanitizedJid)
        // Without an authenticated user this returns before any cleanup, so the room stays in the
        // map, the DAO and the flows.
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
        occupantFlows.remove(sanitizedJid)
        roomDirectoryFlows.remove(sanitizedJid)
        emitJoinedRoomsSnapshot()
    }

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
                // Each room is wrapped separately, so a failure in one room does not stop the
                // others, and its directory is refreshed only after a successful send.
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

    @Throws(InterruptedException::class, SmackException.NotConnectedException::class)
    private fun publishRoomPrestigePresence(
        activeConnection: AbstractXMPPConnection,
        muc: MultiUserChat,
        mode: Presence.Mode?,
        statusText: String?,
    ) {
        // A missing nickname or room, or an invalid occupant JID, sends nothing and raises no
        // error.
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
        // A blank status is left out of the presence instead of being sent empty.
        if (!statusText.isNullOrBlank()) {
            presenceBuilder.setStatus(statusText)
        }
        val presenceStanza: Presence = presenceBuilder.build()
        // Prestige is read at send time, so each room gets the current level and tier.
        val prestige = UserPrestigeCache.current()
        presenceStanza.addExtension(
            XmppExtensions.buildPrestigeHats(
                prestige.level,
                prestige.tier,
            ),
        )
        activeConnection.sendStanza(presenceStanza)
    }

    fun refreshRoomDirectory(roomJid: String) {
        val normalized = normalizeRoomJid(roomJid)
        scope.launch {
            try {
                // Ensure we have a flow
                roomDirectoryFlows.putIfAbsent(normalized, MutableStateFlow(RoomDirectory()))

                val directory: RoomDirectory = buildRoomDirectory(normalized)

                // If leaveRoom removed this flow while the directory was being built, the result
                // is dropped rather than stored in a new flow.
                roomDirectoryFlows[normalized]?.value = directory
                Log.d("XmppMucHandler", "Room directory updated for $normalized. statusText captured if present.")
            } catch (error: Exception) {
                Log.w("XmppMucHandler", "Failed to refresh room directory for $normalized", error)
            }
        }
    }

    private fun refreshOccupants(roomJid: String) {
        val normalized: String = normalizeRoomJid(roomJid)
        val bareJid: EntityBareJid = runCatching { JidCreate.entityBareFrom(normalized) }.getOrNull() ?: return
        // A room that is not in the map yields an empty occupant list.
        val occupants: List<EntityFullJid> = joinedRooms[bareJid]?.occupants ?: emptyList()
        val flow: MutableStateFlow<List<EntityFullJid>> = occupantFlows[normalized] ?: run {
            val created: MutableStateFlow<List<EntityFullJid>> =
                MutableStateFlow(emptyList())
            // putIfAbsent returns the flow another thread may have stored first, so every caller
            // writes to the single flow kept in the map.
            occupantFlows.putIfAbsent(normalized, created) ?: created
        }
        flow.value = occupants
        refreshRoomDirectory(normalized)
    }
}
