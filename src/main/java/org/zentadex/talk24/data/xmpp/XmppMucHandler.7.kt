package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.R
import org.zentadex.talk24.data.ChatMessageDao
import org.zentadex.talk24.data.SavedRoomDao
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.util.MessageMediaExtractor
import org.zentadex.talk24.util.UserPrestigeCache
import org.zentadex.talk24.util.XmppExtensions
import org.zentadex.talk24.util.toUsername

/**
 * XMPP Multi-User Chat (MUC) handler.
 * Manages room discovery, join/leave operations, group messaging,
 * and room member lookup via [MultiUserChatManager].
 */
class XmppMucHandler(
    private val chatMessageDao: ChatMessageDao,
    private val savedRoomDao: SavedRoomDao,
    private val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    private val reportError: (operation: String, throwable: Throwable) -> Unit,
) : XmppBaseHandler() {

    private companion object

    private val context get() = appContext

    private var mucManager: MultiUserChatManager? = null

    private val joinedRooms = ConcurrentHashMap<EntityBareJid, MultiUserChat>()
    private val _joinedRoomsJids = MutableStateFlow<List<String>>(emptyList())
    val joinedRoomsJids: StateFlow<List<String>> get() = _joinedRoomsJids.asStateFlow()

    private val occupantFlows = ConcurrentHashMap<String, MutableStateFlow<List<EntityFullJid>>>()
    private val roomDirectoryFlows = ConcurrentHashMap<String, MutableStateFlow<RoomDirectory>>()


    fun getJoinedRooms(): Collection<MultiUserChat> = joinedRooms.values

    fun getJoinedRoomJids(): List<String> = joinedRooms.keys.map { it.toString() }.sorted()

    /**
     * getOrPut hands out the same flow for each room, so callers can collect before any data
     * arrives.
     */
    fun getOccupantsFlow(roomJid: String): StateFlow<List<EntityFullJid>> =
        occupantFlows.getOrPut(normalizeRoomJid(roomJid)) { MutableStateFlow(emptyList()) }

    fun getRoomDirectoryFlow(roomJid: String): StateFlow<RoomDirectory> =
        roomDirectoryFlows.getOrPut(normalizeRoomJid(roomJid)) { MutableStateFlow(RoomDirectory()) }

    fun getOccupantFullJids(roomJid: String): List<EntityFullJid> {
        val jid = try {
            JidCreate.entityBareFrom(normalizeRoomJid(roomJid))
        } catch (_: Throwable) { return emptyList() }
        return joinedRooms[jid]?.occupants ?: emptyList()
    }

    fun onConnected() {
        val connection = connection ?: return

        runCatching { connection.serviceDiscoveryManager.addFeature(Namespace.discoInfo) }

        mucManager = runCatching {
            MultiUserChatManager.getInstanceFor(connection)
        }.onFailure {
            reportError("initMucManager", it)
        }.getOrNull()
    }

    /**
     * Unlike clear, this also drops the manager, so onConnected must run again before joining.
     */
    fun disconnect() {
        mucManager = null
        joinedRooms.clear()
        _joinedRoomsJids.value = emptyList()
        occupantFlows.clear()
        roomDirectoryFlows.clear()
    }

    suspend fun joinRoom(rawRoomJid: String) {
        // Trimming comes after normalization, and a blank JID is ignored without calling
        // reportError.
        val roomJid = normalizeRoomJid(rawRoomJid).trim()
        if (roomJid.isBlank()) return

        val mucMgr = mucManager
        val connection = connection

        try {
            // Being offline is reported, not thrown.
            if (mucMgr == null || connection?.isAuthenticated != true) {
                reportError(
                    "joinRoom",
                    IllegalStateException(context.getString(R.string.not_connected_to_xmpp_server)),
                )
                return
            }

            val roomJidObj = withContext(Dispatchers.IO) {
                JidCreate.entityBareFrom(roomJid)
            }
            val room = mucMgr.getMultiUserChat(roomJidObj)
            withContext(Dispatchers.IO) {
                if (!room.isJoined) {
                    // A room that is entered but not reported as joined is left first, so join
                    // starts again from a fresh entry.
                    if (room.isEntered) room.leave()
                    room.join(Resourcepart.fromOrNull(buildOwnChatNickname(roomJid)))
                }
            }
            // A room is registered only after join returns. A failed join reaches reportError and
            // leaves the map unchanged.
            joinedRooms[roomJidObj] = room
            emitJoinedRoomsSnapshot()
        } catch (throwable: Throwable) {
            reportError("joinRoom:$roomJid", throwable)
        }
    }

    suspend fun leaveRoom(rawRoomJid: String) {
        val mucMgr = mucManager
        val connection = connection

        val cleanJidStr = normalizeRoomJid(rawRoomJid)
        val roomJid = try {
            JidCreate.entityBareFrom(cleanJidStr)
        } catch (_: Throwable) { return }

        try {
            if (mucMgr == null || connection?.isAuthenticated != true) {
                reportError(
                    "leaveRoom",
                    IllegalStateException(context.getString(R.string.not_connected_to_xmpp_server)),
                )
                return
            }

            // Falls back to the manager's instance, so a room entered but missing from the map can
            // still be left.
            val room = joinedRooms[roomJid] ?: mucMgr.getMultiUserChat(roomJid)
            withContext(Dispatchers.IO) {
                if (room.isEntered) {
                    room.leave()
                }
            }
            // The entry is removed only when leave did not throw.
            joinedRooms.remove(roomJid)
            emitJoinedRoomsSnapshot()
        } catch (throwable: Throwable) {
            reportError("leaveRoom:$cleanJidStr", throwable)
        }
    }

    /**
     * A sorted list gives an order that does not depend on map iteration. StateFlow also skips
     * re-emitting an equal list.
     */
    private fun emitJoinedRoomsSnapshot() {
        _joinedRoomsJids.value = joinedRooms.keys.map { it.toString() }.sorted()
    }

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
                name = discoInfo.name?.takeIf { it.isNotBlank() } ?: roomJid.localpartOrNull?.toString(),
                description = discoInfo.description?.takeIf { it.isNotBlank() },
                memberCount = discoInfo.occupantsCount.takeIf { it >= 0 },
                membersOnly = discoInfo.isMembersOnly,
                moderated = discoInfo.isModeratedRoom,
                openJoin = discoInfo.isOpen.takeIf { it },
                hasPublicLogs = discoInfo.isPubsub.takeIf { it },
            )
            // getOrPut updates the flow that collectors may already hold from
            // getRoomDirectoryFlow. Both use the normalized JID as the key.
            roomDirectoryFlows.getOrPut(cleanJidStr) { MutableStateFlow(RoomDirectory()) }.value = directory
        } catch (_: Throwable) {
            // On failure the previous directory is kept, and a flow for this room is guaranteed to
            // exist.
            val current = roomDirectoryFlows[cleanJidStr]?.value ?: RoomDirectory()
            roomDirectoryFlows.getOrPut(cleanJidStr) { MutableStateFlow(RoomDirectory()) }.value =
                current
        }
    }

    suspend fun fetchRoomOccupants(rawRoomJid: String) {
        val cleanJidStr = normalizeRoomJid(rawRoomJid)
        val roomJid = try {
            JidCreate.entityBareFrom(cleanJidStr)
        } catch (_: Throwable) { return }

        // Only joined rooms are read. For any other room the flow keeps its last value.
        val room = joinedRooms[roomJid] ?: return
        try {
            // Sorting by nickname gives a stable order between refreshes. A failure leaves the
            // previous list in place.
            val occupants = room.occupants.sortedBy { it.resourceOrEmpty.toString() }
            occupantFlows.getOrPut(cleanJidStr) { MutableStateFlow(emptyList()) }.value = occupants
        } catch (_: Throwable) {
        }
    }

    /**
     * This reads only the cached directory and returns null until discoverRoomDirectory has stored
     * one.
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
        // Unlike the other entry points, an invalid room JID throws to the caller here.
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
            val myNickname = joinedRooms[jid]?.nickname?.toString()
            val fallbackBody = buildGroupReplyBody(body, replyTo, myNickname)
            val message = connection.stanzaFactory.buildMessageStanza()
                .to(jid)
                .ofType(Message.Type.groupchat)
                .setBody(fallbackBody)
                .build()

            val stanzaId = UUID.randomUUID().toString()
            message.setStanzaId(stanzaId)

            if (replyTo != null) {
                val replyAuthor = replyTo.senderNickname ?: replyTo.contactJid.toUsername()
                val replyPreview = replyTo.body.ifBlank {
                    context.getString(R.string.reply_media_attachment)
                }
                message.addExtension(
                    XmppExtensions.buildReplyReference(
                        referenceId = replyTo.stanzaId,
                        author = replyAuthor,
                        preview = replyPreview,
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

            val rawXml = message.toXML().toString()
            // Without an authenticated owner JID this returns silently, after the stanza is built
            // but before anything is sent.
            val owner = getAuthenticatedUserJid() ?: return
            val nowMillis = System.currentTimeMillis()
            val senderNickname = joinedRooms[jid]?.nickname?.toString().orEmpty()
            val formattedBody = buildGroupReplyBody(body, replyTo, senderNickname)
            val mediaUrls = MessageMediaExtractor.serialize(MessageMediaExtractor.extractMediaUrls(body, rawXml))
            // 120_000 ms is a 2-minute window. The group flag is fixed to true inside
            // isDuplicateStoredMessage, while the type passed here is CHAT.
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
            // A duplicate found within the window returns before sendStanza, so a repeat of the
            // same body within 2 minutes is neither sent nor stored again.
            if (isDuplicate) {
                return
            }

            val savedMessage = ChatMessage(
                ownerJid = owner,
                contactJid = cleanJidStr,
                isGroup = true,
                body = formattedBody,
                timestamp = nowMillis,
                isSentByMe = true,
                status = MessageStatus.SENT,
                stanzaId = stanzaId,
                senderNickname = senderNickname.takeIf { it.isNotBlank() },
                rawXml = rawXml,
                mediaUrls = mediaUrls,
                prestigeHats = UserPrestigeCache.serializedHats(),
                replyToMessageId = replyTo?.id,
                replyAuthor = replyTo?.senderNickname,
                replyPreview = replyTo?.body,
            )
            // The stanza is sent before the local copy is written. If sending throws, nothing is
            // stored. If the insert throws, the message is already out but has no local row.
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
        mediaUrlsSerialized: String?,
        senderNickname: String?,
        timestamp: Long,
        windowMs: Long,
    ): Boolean {
        // The third argument pins the query to group messages whatever the caller is checking.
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
            // A save failure is only logged and does not reach reportError.
            Log.e("XmppMucHandler", "Failed to save room: $cleanJidStr", throwable)
        }
    }
}
