/*
 * Handles one-to-one XMPP chat on the current connection: incoming messages, message-archive
 * history, carbon copies, delivery receipts, chat markers, typing states and outgoing sends, with
 * results written to the message DAO. Incoming non-group messages come in through an async stanza
 * listener and are each handed to an IncomingMessageHandler coroutine. Archive pages, carbons and
 * local sends are each checked against stored rows by stanza id and by a time-windowed content
 * match before insert. Receipts and markers only update the status of rows already stored. The
 * listener and the registration flags belong to one connection, and onConnectionChanged clears
 * them so the setup calls register again on the next connection.
 */
package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.util.Log
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.chat2.ChatManager
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.ExtensionElement
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.carbons.packet.CarbonExtension
import org.jivesoftware.smackx.chat_markers.ChatMarkersManager
import org.jivesoftware.smackx.chat_markers.ChatMarkersState
import org.jivesoftware.smackx.chat_markers.element.ChatMarkersElements
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.chatstates.ChatStateListener
import org.jivesoftware.smackx.chatstates.ChatStateManager
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.mam.element.MamElements
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.R
import org.zentadex.talk24.data.ChatMessageDao
import org.zentadex.talk24.domain.call.VoiceCallSignal
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.util.MessageMediaExtractor
import org.zentadex.talk24.util.UserPrestigeCache
import org.zentadex.talk24.util.XmppExtensions
import org.zentadex.talk24.util.parseTalk24EntryMessage
import org.zentadex.talk24.util.toUsername

class XmppChatHandler(
    context: Context,
    scope: CoroutineScope,
    internal val chatMessageDao: ChatMessageDao,
    internal val getAuthenticatedUserJid: () -> String?,
    private val normalizeUserJid: (String) -> String,
    internal val isMessagesMuted: (String, Boolean) -> Boolean,
    internal val getLastClearedTimestamp: (String) -> Long,
    internal val maybeNotify: (String, String, Boolean, String?) -> Unit,
    internal val processSpecialMessage: (Message) -> Unit,
    internal val processVoiceCallSignal: (VoiceCallSignal) -> Unit,
    internal val joinedRooms: Map<EntityBareJid, MultiUserChat>
) : XmppBaseHandler(context, scope) {

    private companion object {
        const val ROOM_INVITATION_DEDUPE_WINDOW_MS = 10 * 60 * 1000L
    }

    private var incomingStanzaListener: StanzaListener? = null
    private var carbonListenerRegistered = false
    private var receiptListenerRegistered = false
    private var chatMarkersListenerRegistered = false
    /**
     * Keys of incoming messages seen recently, mapped to when they were seen. Access order plus
     * removeEldestEntry keeps at most 48 keys by dropping the least recently touched one. The
     * synchronized wrapper alone does not cover the sweep-then-check sequence, so
     * rememberIncomingMessage also locks the map itself.
     */
    private val recentIncomingMessageKeys = Collections.synchronizedMap(
        object : LinkedHashMap<String, Long>(32, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean = size > 48
        }
    )

    // Anti-spam: track last sent times by recipient
    private val lastSentMessageTimes = mutableMapOf<String, Long>()
    /**
     * Minimum gap between two sendMessage calls for the same exact recipient string; a call that
     * comes sooner returns without sending or storing anything.
     */
    private val sendRateLimitMs = 500L

    /**
     * The old listener must be removed before super swaps the connection, because afterwards
     * connection points at the new one. The flags are reset so that carbons, receipts and markers
     * register again on the new connection.
     */
    override fun onConnectionChanged(newConnection: AbstractXMPPConnection?) {
        incomingStanzaListener?.let { existingListener ->
            runCatching { connection?.removeAsyncStanzaListener(existingListener) }
        }
        super.onConnectionChanged(newConnection)
        carbonListenerRegistered = false
        receiptListenerRegistered = false
        chatMarkersListenerRegistered = false
        incomingStanzaListener = null
    }

    /**
     * Needs a connected and authenticated connection. Any earlier listener is removed first, so
     * calling this twice does not deliver each message twice. Groupchat stanzas and stanzas with
     * no sender are dropped here, so group traffic never takes this path.
     */
    fun setupChatManager() {
        val currentConnection = connection?.takeIf { it.isConnected && it.isAuthenticated } ?: run {
            Log.w("XmppChatHandler", "Cannot send message while disconnected")
            return
        }

        incomingStanzaListener?.let { existingListener ->
            currentConnection.removeAsyncStanzaListener(existingListener)
        }

        val listener = StanzaListener { stanza ->
            if (stanza !is Message || stanza.type == Message.Type.groupchat || stanza.from == null) return@StanzaListener
                    handleIncomingMessage(stanza.from, stanza)
        }

        currentConnection.addAsyncStanzaListener(listener, StanzaTypeFilter.MESSAGE)
        incomingStanzaListener = listener
    }

    /**
     * Each message gets its own coroutine on the handler scope, so the Smack listener thread does
     * not block on database work.
     */
    private fun handleIncomingMessage(from: Jid, message: Message) {
        scope.launch {
            IncomingMessageHandler(message, from, this@XmppChatHandler).handle()
        }
    }

    internal fun extractRoomInvitationJid(body: String): String? {
        return Regex("(?:^|\\s)muc:([^\\s<>\"']+@conference\\.[^\\s<>\"']+)", RegexOption.IGNORE_CASE)
            .find(body)?.groupValues?.getOrNull(1)?.trim()
    }

    // Falls back to a composite key when the stanza carries no id
    internal fun buildIncomingMessageKey(
        message: Message,
        stanzaFrom: Jid,
        body: String,
        timestamp: Long,
        rawXml: String
    ): String {
        // A non-blank stanza id is used as is. Otherwise the sender, recipient, type, timestamp
        // and the hashes of the body and the raw XML are joined with "|", so two id-less copies
        // match only if all six parts are equal.
        return message.stanzaId?.takeIf { it.isNotBlank() } ?: listOf(
            stanzaFrom.toString(),
            message.to?.toString() ?: "",
            message.type?.name ?: "",
            timestamp.toString(),
            body.hashCode().toString(),
            rawXml.hashCode().toString()
        ).joinToString("|")
    }

    /**
     * Returns true when the key is new or was last seen more than 15 seconds ago, and records the
     * current time for it. Returns false for a repeat inside that window. Entries older than 15
     * seconds are swept out on every call, so the map holds only the current window, up to the
     * 48-entry cap.
     */
    internal fun rememberIncomingMessage(messageKey: String): Boolean {
        val now = System.currentTimeMillis()
        synchronized(recentIncomingMessageKeys) {
            recentIncomingMessageKeys.entries.removeAll { (_, seenAt) ->
                now - seenAt > 15_000L
            }
            val previousSeenAt = recentIncomingMessageKeys[messageKey]
            if (previousSeenAt != null && now - previousSeenAt < 15_000L) {
                return false
            }
            recentIncomingMessageKeys[messageKey] = now
        }
        return true
    }

    /**
     * The connection and user are read on the calling thread, and the server round trips run on
     * the IO dispatcher. It does nothing when there is no connection or no signed-in user.
     */
    fun setupCarbons(enabled: Boolean) {
        val currentConnection = connection ?: return
        val userJid = getAuthenticatedUserJid() ?: return

        scope.launch(Dispatchers.IO) {
            setupCarbons(currentConnection, enabled, userJid)
        }
    }

    fun setupReceipts() {
        setupReceipts(true)
    }

    /**
     * Passing false turns off automatic receipt requests and replies, but a listener that is
     * already registered stays in place.
     */
    fun setupReceipts(enabled: Boolean) {
        val currentConnection = connection ?: return
        val userJid = getAuthenticatedUserJid() ?: return

        scope.launch(Dispatchers.IO) {
            setupReceipts(currentConnection, enabled, userJid)
        }
    }

    /**
     * Reached only from the private setupReceipts, after the receipt settings are applied. The
     * flag keeps one marker listener per connection. Received markers set DELIVERED, while
     * displayed and acknowledged markers set RECEIVED. Any other state, or a marker with no id,
     * changes nothing.
     */
    private fun setupChatMarkers() {
        val currentConnection = connection ?: return
        val userJid = getAuthenticatedUserJid() ?: return
        if (chatMarkersListenerRegistered) return

        try {
            val manager = ChatMarkersManager.getInstanceFor(currentConnection)
            manager.addIncomingChatMarkerMessageListener { state, markerMessage, _ ->
                val messageId = when (state) {
                    ChatMarkersState.received -> ChatMarkersElements.ReceivedExtension.from(markerMessage)?.id
                    ChatMarkersState.displayed -> ChatMarkersElements.DisplayedExtension.from(markerMessage)?.id
                    ChatMarkersState.acknowledged -> ChatMarkersElements.AcknowledgedExtension.from(markerMessage)?.id
                    else -> null
                }
                val status = when (state) {
                    ChatMarkersState.received -> MessageStatus.DELIVERED
                    ChatMarkersState.displayed,
                    ChatMarkersState.acknowledged -> MessageStatus.RECEIVED
                    else -> null
                }

                if (messageId != null && status != null) {
                    scope.launch {
                        chatMessageDao.updateMessageStatus(messageId, status, userJid)
                    }
                }
            }
            chatMarkersListenerRegistered = true
        } catch (e: Throwable) {
            // Registration failures are ignored
        }
    }

    /**
     * Always returns a Job so callers can join or cancel it. When the connection is not
     * authenticated or there is no user, that Job is an empty launch that does no work.
     */
    fun fetchMamHistory(jid: String, isGroupChat: Boolean, beforeStanzaId: String? = null): Job =
        run {
            val currentConnection = connection?.takeIf { it.isAuthenticated } ?: return@run scope.launch { }
            val userJid = getAuthenticatedUserJid() ?: return@run scope.launch { }
            scope.launch {
                fetchMamHistory(isGroupChat, jid, currentConnection, beforeStanzaId, userJid)
            }
        }

    /**
     * Walks one archive result page and inserts each message that passes the filters, then returns
     * how many were inserted. Messages are skipped when they are group subject changes, have
     * neither text nor media, fall outside the notification-only filter, are already stored under
     * the archive id or the stanza id, are older than the chat's last clear, or match stored
     * content in the time window. A missing connection returns 0.
     */
    internal suspend fun storeMamMessages(
        query: MamManager.MamQuery,
        userJid: String,
        requestedJid: String,
        isGroupChat: Boolean,
        systemNotificationsOnly: Boolean
    ): Int {
        val currentConnection = connection ?: return 0
        var storedCount = 0

        query.page.mamResultCarrierMessages.forEach { archivedMessage ->
            val result = MamElements.MamResultExtension.from(archivedMessage) ?: return@forEach
            val forwardedMessage = result.forwarded.forwardedStanza ?: return@forEach
            val body = forwardedMessage.body.orEmpty()
            val rawXml = forwardedMessage.toXML().toString()
            if (isGroupChat && !forwardedMessage.subject.isNullOrBlank()) return@forEach

            val talk24TranslatableMessage = parseTalk24EntryMessage(body, rawXml)
            // Parsed entry-message text replaces the raw body, so both the duplicate check and the
            // stored row use the text the user sees.
            val messageTextForDedup = (talk24TranslatableMessage?.text ?: body).trim()
            val mediaUrls = MessageMediaExtractor.extractMediaUrls(body, rawXml)
            if (messageTextForDedup.isBlank() && mediaUrls.isEmpty()) return@forEach

            val isSentByMe = forwardedMessage.from?.asBareJid() == currentConnection.user?.asBareJid()
            val requestedBareJid = if (isGroupChat) {
                requestedJid
            } else {
                // In a direct chat the peer is the recipient of my own messages and the sender of
                // the others. Notification addresses are folded to one canonical id, so variants
                // such as different hosts or resources end up in the same conversation.
                val bareJid =
                    (if (isSentByMe) forwardedMessage.to?.asBareJid() else forwardedMessage.from?.asBareJid()).toString()
                if (isSystemNotificationAddress(bareJid)) canonicalSystemNotificationJid(bareJid) else bareJid
            }
            if (systemNotificationsOnly && !isSystemNotificationAddress(requestedBareJid)) return@forEach

            val archiveId = result.id
            val stanzaId = forwardedMessage.stanzaId
            // The archive id is checked first because it is what gets stored as stanzaId below.
            // The original stanza id is checked too, for rows written by a live path under that
            // id.
            if (chatMessageDao.getMessageByStanzaId(archiveId!!, userJid) != null) return@forEach
            if (stanzaId != null && chatMessageDao.getMessageByStanzaId(stanzaId, userJid) != null) return@forEach

            val timestamp = resolveMamTimestampMillis(
                archiveId = archiveId,
                forwardedDelayMillis = result.forwarded.delayInformation?.stamp?.time
            )
            val lastCleared = getLastClearedTimestamp(requestedBareJid)
            if (timestamp < lastCleared) return@forEach

            val senderNickname = if (isGroupChat) forwardedMessage.from?.resourceOrEmpty?.toString() ?: "" else ""
            val messageType = when {
                talk24TranslatableMessage != null -> MessageType.ENTRY_MESSAGE
                isGroupChat && senderNickname.isBlank() -> MessageType.NOTIFICATION
                isGroupChat -> MessageType.CHAT
                else -> MessageType.CHAT
            }
            val mediaSerialized = MessageMediaExtractor.serialize(mediaUrls)
            // Group history is compared against one hour of stored messages and direct history
            // against two minutes.
            val dedupeWindowMs = if (isGroupChat) 60L * 60L * 1000L else 2L * 60L * 1000L
            if (isDuplicateStoredMessage(
                    userJid = userJid,
                    contactJid = requestedBareJid,
                    isGroupChat = isGroupChat,
                    isSentByMe = isSentByMe,
                    type = messageType,
                    body = messageTextForDedup,
                    mediaUrlsSerialized = mediaSerialized,
                    senderNickname = senderNickname,
                    timestamp = timestamp,
                    timestampWindowMs = dedupeWindowMs
                )
            ) {
                return@forEach
            }

            // Archived rows are stored as RECEIVED whether or not they were sent by me, and under
            // the archive id rather than the original stanza id.
            chatMessageDao.insertMessage(
                ChatMessage(
                    ownerJid = userJid,
                    contactJid = requestedBareJid,
                    body = messageTextForDedup,
                    timestamp = timestamp,
                    isSentByMe = isSentByMe,
                    status = MessageStatus.RECEIVED,
                    stanzaId = archiveId,
                    isGroupChat = isGroupChat,
                    senderNickname = senderNickname.takeIf { it.isNotBlank() },
                    rawXml = rawXml,
                    mediaUrlsSerialized = mediaSerialized,
                    type = messageType,
                    participantJid = talk24TranslatableMessage?.kind,
                    senderHatsSerialized = XmppExtensions.parseHats(forwardedMessage).joinToString(",")
                )
            )
            storedCount++
        }

        return storedCount
    }

    /**
     * Compares only the local part, case-insensitively. For example, "System@host/res" gives
     * "system", which returns true.
     */
    internal fun isSystemNotificationAddress(jid: String): Boolean {
        val localPart = jid.substringBefore('/').substringBefore('@').lowercase(Locale.US)
        return localPart == "system" || localPart == "system-notifications" || localPart == "notifications"
    }

    /**
     * A delay stamp on the forwarded message wins. Otherwise a numeric archive id is read by
     * magnitude: above 10^15 it is divided by 1000, for example 1700000000000000 becomes
     * 1700000000000; above 10^12 it is taken as milliseconds; above 10^9 it is multiplied by 1000.
     * A non-numeric or smaller id, or a result below the floor or more than a day ahead of now,
     * gives the current time.
     */
    private fun resolveMamTimestampMillis(
        archiveId: String?,
        forwardedDelayMillis: Long?
    ): Long {
        forwardedDelayMillis?.let { return it }

        val parsedArchiveStamp = archiveId?.toLongOrNull()
        val archiveMillis = when {
            parsedArchiveStamp == null -> null
            parsedArchiveStamp > 1_000_000_000_000_000L -> parsedArchiveStamp / 1000L
            parsedArchiveStamp > 1_000_000_000_000L -> parsedArchiveStamp
            parsedArchiveStamp > 1_000_000_000L -> parsedArchiveStamp * 1000L
            else -> null
        } ?: return System.currentTimeMillis()

        val now = System.currentTimeMillis()
        val earliestReasonableTimestamp = 946_684_800_000L
        return if (archiveMillis < earliestReasonableTimestamp || archiveMillis > now + 24L * 60L * 60L * 1000L) {
            System.currentTimeMillis()
        } else {
            archiveMillis
        }
    }

    /**
     * Keeps only the local part, so "system@a/x" and "system@b" both become
     * normalizeUserJid("system").
     */
    internal fun canonicalSystemNotificationJid(jid: String): String {
        return normalizeUserJid(jid.substringBefore('/').substringBefore('@'))
    }
    /**
     * The rate-limit entry is written before the connection check. Full JIDs containing "/" are
     * sent directly to that resource, and bare JIDs go through ChatManager. The stanza id set here
     * is also stored as the row's stanzaId, so a receipt or marker naming that id can later update
     * the row. Any failure during the build, send or store is only logged.
     */
    suspend fun sendMessage(
        to: String,
        body: String,
        replyTo: ChatMessage? = null,
        extraExtensions: List<ExtensionElement> = emptyList()
    ) {
        val now = System.currentTimeMillis()
        val lastSent = lastSentMessageTimes[to] ?: 0L
        if (now - lastSent < sendRateLimitMs) {
            return
        }
        lastSentMessageTimes[to] = now

        val currentConnection = connection ?: return
         try {
             val streamId = UUID.randomUUID().toString()
             // The stored contact is normalized for bare JIDs and only trimmed for full JIDs, but
             // the stanza is addressed from the raw string.
             val canonicalTo = if (to.contains("/")) to.trim() else normalizeUserJid(to)
             val toJid = JidCreate.from(to)
             val message = currentConnection.stanzaFactory
                 .buildMessageStanza()
                 .to(toJid)
                 .ofType(Message.Type.chat)
                 .setBody(body)
                 .build()
                 .apply {
                     stanzaId = streamId
                     if (replyTo != null) {
                         addExtension(
                             XmppExtensions.buildReplyReference(
                                 replyTo.stanzaId,
                                 replyTo.senderNickname ?: replyTo.contactJid.toUsername(),
                                 replyTo.body.ifBlank { context.getString(R.string.reply_media_attachment) }
                             )
                         )
                     }
                     // Every outgoing chat message carries the sender's current prestige hats, and
                     // the same value is stored in serialized form on the local row.
                     val prestige = UserPrestigeCache.current()
                     addExtension(
                         XmppExtensions.buildPrestigeHats(
                             prestige.level,
                             prestige.tier
                         )
                     )
                     extraExtensions.forEach { addExtension(it) }
                 }

             if (to.contains("/")) {
                  // Full JIDs get the stanza sent directly
                  currentConnection.sendStanza(message)
              } else {
                  // Bare JIDs go through ChatManager
                  ChatManager.getInstanceFor(currentConnection).chatWith(message.to.asEntityBareJidOrThrow()).send(message)
              }

              // Storing starts only after the send call returns, so an exception from the send
              // leaves no local row.
              val userJid = getAuthenticatedUserJid() ?: return
              val normalizedMessageType = MessageType.CHAT
              val timestamp = System.currentTimeMillis()
              val mediaUrlsSerialized = MessageMediaExtractor.serialize(
                  MessageMediaExtractor.extractMediaUrls(
                      body,
                      message.toXML().toString()
                  )
              )
              // A matching outgoing row with the same body and media within two minutes stops the
              // insert, though the stanza has already been sent.
              val isDuplicate = isDuplicateStoredMessage(
                  userJid = userJid,
                  contactJid = canonicalTo,
                  isGroupChat = false,
                  isSentByMe = true,
                  type = normalizedMessageType,
                  body = body,
                  mediaUrlsSerialized = mediaUrlsSerialized,
                  senderNickname = "",
                  timestamp = timestamp,
                  timestampWindowMs = 2L * 60L * 1000L
              )
              if (isDuplicate) return

              chatMessageDao.insertMessage(
                  ChatMessage(
                      ownerJid = userJid,
                      contactJid = canonicalTo,
                      body = body,
                      timestamp = timestamp,
                      isSentByMe = true,
                      status = MessageStatus.SENT,
                      stanzaId = streamId,
                      rawXml = message.toXML().toString(),
                      mediaUrlsSerialized = mediaUrlsSerialized,
                      replyToId = replyTo?.id,
                      replyToNickname = replyTo?.senderNickname,
                      replyToBody = replyTo?.body,
                      senderHatsSerialized = UserPrestigeCache.serializedHats()
                   )
               )
              } catch (e: Throwable) {
                  Log.e("XmppChatHandler", "Failed to send message to $to", e)
              }
        }
    
        /**
         * Sends a body-only chat stanza with a fresh id. Unlike sendMessage it has no rate limit,
         * no added extensions and no stored row. Blank bodies are ignored.
         */
        suspend fun sendControlMessage(to: String, body: String) {
            if (body.isBlank()) return
            val currentConnection = connection ?: return
            try {
                val toJid = JidCreate.from(to)
                val message = currentConnection.stanzaFactory
                    .buildMessageStanza()
                    .to(toJid)
                    .ofType(Message.Type.chat)
                    .setBody(body)
                    .build()
                    .apply { stanzaId = UUID.randomUUID().toString() }

                if (to.contains("/")) {
                    currentConnection.sendStanza(message)
                } else {
                    ChatManager.getInstanceFor(currentConnection).chatWith(message.to.asEntityBareJidOrThrow()).send(message)
                }
            } catch (e: Throwable) {
                Log.e("XmppChatHandler", "Failed to send control message to $to", e)
            }
        }

    /**
     * Emits the chat states of one partner, compared case-insensitively against the normalized
     * JID. With no connection the flow stays open and emits nothing until the collector cancels.
     * The listener is removed when collection ends.
     */
    fun getChatStateFlow(jid: String): Flow<ChatState> = callbackFlow {
        val currentConnection = connection
        if (currentConnection == null) {
            awaitClose { }
            return@callbackFlow
        }
        val manager = ChatStateManager.getInstance(currentConnection)
        val watchedJid = normalizeUserJid(jid)
        val listener = ChatStateListener { chat, state, _ ->
            if (chat.xmppAddressOfChatPartner.toString().equals(watchedJid, ignoreCase = true)) {
                trySend(state)
            }
        }
        manager.addChatStateListener(listener)
        awaitClose { manager.removeChatStateListener(listener) }
    }

    /**
     * Only bare JIDs are supported, and a full JID returns without sending any state.
     */
    fun sendChatState(to: String, state: ChatState) {
        val currentConnection = connection ?: return
        if (to.contains("/")) return
        val manager = ChatManager.getInstanceFor(currentConnection)
        val chat = manager.chatWith(JidCreate.entityBareFrom(normalizeUserJid(to)))
        ChatStateManager.getInstance(currentConnection).setCurrentState(state, chat)
    }

    /**
     * Delegates to the DAO, which looks for a stored row with the same owner, contact, direction,
     * type, text, media and nickname whose timestamp lies within windowMs of the given one.
     */
    internal suspend fun isDuplicateStoredMessage(
        userJid: String,
        contactJid: String,
        isGroupChat: Boolean,
        isSentByMe: Boolean,
        type: MessageType,
        body: String,
        mediaUrlsSerialized: String,
        senderNickname: String,
        timestamp: Long,
        timestampWindowMs: Long
    ): Boolean {
        return chatMessageDao.duplicateMessageExists(
            ownerJid = userJid,
            contactJid = contactJid,
            isGroupChat = isGroupChat,
            isSentByMe = isSentByMe,
            type = type,
            body = body,
            mediaUrlsSerialized = mediaUrlsSerialized,
            senderNickname = senderNickname,
            timestamp = timestamp,
            windowMs = timestampWindowMs
        )
    }


    /**
     * Does nothing when the server does not support carbons. The carbon state is sent to the
     * server on every call, but the listener is added only when enabling and only once per
     * connection. Exceptions are swallowed by runCatching.
     */
    private suspend fun setupCarbons(
        activeConnection: AbstractXMPPConnection,
        enabled: Boolean,
        ownerJid: String,
    ) {
        runCatching {
            val carbonManager = CarbonManager.getInstanceFor(activeConnection)
            if (!carbonManager.isSupportedByServer) return

            carbonManager.setCarbonsEnabled(enabled)

            if (!enabled || carbonListenerRegistered) return

            carbonManager.addCarbonCopyReceivedListener { direction, carbonCopy, _ ->
                scope.launch {
                    handleCarbon(carbonCopy, direction, ownerJid)
                }
            }
            carbonListenerRegistered = true
        }
    }

    /**
     * Stores a carbon copy as a direct-chat row. Sent copies use the recipient as peer and SENT
     * status, and received copies use the sender and RECEIVED status. Copies with neither text nor
     * media, or with no peer address, are dropped.
     */
    private suspend fun handleCarbon(
        carbonCopy: Message,
        direction: CarbonExtension.Direction,
        ownerJid: String,
    ) {
        val body = carbonCopy.body.orEmpty()
        val rawXml = carbonCopy.toXML().toString()
        val mediaUrls = MessageMediaExtractor.extractMediaUrls(body, rawXml)
        if (body.isBlank() && mediaUrls.isEmpty()) return

        val isSentByMe = direction == CarbonExtension.Direction.sent
        val peerJid = when (direction) {
            CarbonExtension.Direction.sent -> carbonCopy.to?.asBareJid()
            CarbonExtension.Direction.received -> carbonCopy.from?.asBareJid()
        } ?: return

        val peer = peerJid.toString()
        // When the copy has no id a random UUID is used, so the id lookup cannot match, and only
        // the content checks below guard against duplicates.
        val stanzaId = carbonCopy.stanzaId ?: UUID.randomUUID().toString()
        if (chatMessageDao.getMessageByStanzaId(stanzaId, ownerJid) != null) return

        // The time of arrival here is used, not a time read from the copy, so the 5-second and
        // 120-second windows are measured from now.
        val timestamp = System.currentTimeMillis()
        val mediaUrlsJson = MessageMediaExtractor.serialize(mediaUrls)
        // Skip a carbon that matches a recent message with the same direction and body.
        val recentDuplicate = chatMessageDao.getRecentMessages(
            peer,
            10,
            ownerJid,
        ).any { message ->
            message.isSentByMe == isSentByMe &&
                message.body == body &&
                abs(message.timestamp - timestamp) < 5000L
        }
        if (recentDuplicate) return

        if (
            isDuplicateStoredMessage(
                userJid = ownerJid,
                contactJid = peer,
                isGroupChat = false,
                isSentByMe = isSentByMe,
                type = MessageType.CHAT,
                body = body,
                mediaUrlsSerialized = mediaUrlsJson,
                senderNickname = "",
                timestamp = timestamp,
                timestampWindowMs = 120_000L,
            )
        ) return

        chatMessageDao.insertMessage(
            ChatMessage(
                ownerJid = ownerJid,
                contactJid = peer,
                body = body,
                timestamp = timestamp,
                isSentByMe = isSentByMe,
                status = if (isSentByMe) MessageStatus.SENT else MessageStatus.RECEIVED,
                stanzaId = stanzaId,
                rawXml = rawXml,
                mediaUrlsSerialized = mediaUrlsJson,
            )
        )
    }

    /**
     * Applies the receipt mode and registers the receipt listener once per connection. Each
     * received receipt id sets the row with that stanzaId to DELIVERED. Chat markers are then set
     * up in the same step, so they depend on this being called. Exceptions are swallowed.
     */
    private suspend fun setupReceipts(
        activeConnection: AbstractXMPPConnection,
        enabled: Boolean,
        ownerJid: String,
    ) {
        runCatching {
            val receiptManager = DeliveryReceiptManager.getInstanceFor(activeConnection)
            if (enabled) {
                receiptManager.autoAddDeliveryReceiptRequests()
                receiptManager.autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.always
            } else {
                receiptManager.dontAutoAddDeliveryReceiptRequests()
                receiptManager.autoReceiptMode = DeliveryReceiptManager.AutoReceiptMode.disabled
            }

            if (!receiptListenerRegistered) {
                receiptManager.addReceiptReceivedListener { _, _, receiptId, _ ->
                    scope.launch {
                        handleReceipt(receiptId!!, ownerJid)
                    }
                }
                receiptListenerRegistered = true
            }
            setupChatMarkers()
        }
    }

    /**
     * Matches the receipt id against stored stanza ids, so only rows stored under the id of the
     * sent stanza can change.
     */
    private suspend fun handleReceipt(receiptId: String, ownerJid: String) {
        chatMessageDao.updateMessageStatus(receiptId, MessageStatus.DELIVERED, ownerJid)
    }

    private suspend fun updateMarkerStatus(
        markerId: String,
        status: MessageStatus,
        ownerJid: String,
    ) {
        chatMessageDao.updateMessageStatus(markerId, status, ownerJid)
    }
}
