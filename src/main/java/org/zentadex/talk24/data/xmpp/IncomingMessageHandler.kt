/*
 * Turns one incoming chat stanza into stored messages. Voice-call signals are handed off first.
 * Otherwise the sender, conversation, timestamp and type are worked out, and several duplicate
 * checks run before a ChatMessage is inserted through the handler's chatMessageDao. Joined rooms,
 * remembered keys, clear times, mute settings and the DAO all belong to XmppChatHandler, and this
 * class only reads and calls into them. The checks run in this order: in-memory key, clear cutoff,
 * stanza id, recent-row scans, then the stored-message check, and any one of them ends handling
 * with nothing inserted.
 */
package org.zentadex.talk24.data.xmpp

import android.util.Log
import java.util.UUID
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jxmpp.jid.Jid
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.call.VoiceCallSignalCodec
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.util.MessageMediaExtractor
import org.zentadex.talk24.util.parseTalk24EntryMessage
import org.zentadex.talk24.util.toUsername
import org.zentadex.talk24.util.XmppExtensions

/**
 * Used against the 20 most recent rows of the conversation: a stored message counts as the same
 * one when its timestamp is under 60 000 ms away, e.g. 10:00:00 against 10:00:59.
 */
private const val CHAT_DATABASE_MATCH_WINDOW_MILLIS = 60_000L

/**
 * Processes a single incoming XMPP stanza end-to-end.
 *
 * Validates the sender, extracts room invitations and media attachments,
 * persists the message, and optionally posts a device notification via
 * maybeNotify.
 */
internal class IncomingMessageHandler(
    private val stanza: Message,
    private val fallbackFrom: Jid?,
    private val handler: XmppChatHandler,
) {
    suspend fun handle() {
        val body = stanza.body ?: ""
        val rawStanza = stanza.toXML().toString()
        // The stanza's own sender wins, and fallbackFrom is used only when it is null; with
        // neither, the stanza is dropped without any log.
        val from = stanza.from ?: fallbackFrom ?: return

        // Call signals are checked before the blank-body filter, so a decoded signal goes to
        // processVoiceCallSignal and is never stored as a chat row.
        val signal = VoiceCallSignalCodec.decode(body)
        if (signal != null) {
            handler.processVoiceCallSignal(signal)
            return
        }

        val bareFrom = from.asBareJid().toString()
        val isSystemNotification = handler.isSystemNotificationAddress(bareFrom)
        // System-notification senders skip media extraction, so for them only a non-blank body
        // passes the check below.
        val mediaUrls = if (isSystemNotification) emptyList() else MessageMediaExtractor.extractMediaUrls(body, rawStanza)

        // A stanza with neither text nor media stops here, before any dedup key is remembered.
        if (body.isBlank() && mediaUrls.isEmpty()) {
            return
        }

        // Only a full JID whose bare part is a joined room counts as a group message from an
        // occupant; a bare room JID does not.
        val isMUCFromStanza = from.hasResource() && handler.joinedRooms.containsKey(from.asBareJid())
        val roomInvitationJid = handler.extractRoomInvitationJid(body)

        val currentXmppJid = handler.getAuthenticatedUserJid() ?: return
        // Group messages are never marked as sent by me, even when the sender matches my own
        // account.
        val isFromMe = !isMUCFromStanza && bareFrom.equals(currentXmppJid, ignoreCase = true)

        // Determine conversation ID
        val conversationId =
            when {
                // Branch order matters: an invitation body gets its own conversation even when it
                // arrives from a system address or a room.
                roomInvitationJid != null -> "room-invitation:$roomInvitationJid"

                isSystemNotification -> handler.canonicalSystemNotificationJid(bareFrom)

                // For rooms the full JID, room plus nickname, becomes the conversation id, and the
                // nickname is later read back from after the '/'.
                isMUCFromStanza -> from.toString()

                // A message sent from my own account is filed under its recipient, or under my own
                // JID when the stanza has no recipient.
                isFromMe -> stanza.to?.asBareJid()?.toString() ?: bareFrom

                else -> bareFrom
            }

        val delayInfo = DelayInformation.from(stanza)
        // Delayed messages keep their stamped send time, and live ones get the local clock.
        val timestamp = delayInfo?.stamp?.time ?: System.currentTimeMillis()
        val messageDedupKey = handler.buildIncomingMessageKey(stanza, from, body, timestamp, rawStanza)

        // rememberIncomingMessage returning false means this key was already seen, so handling
        // stops before the database is touched.
        if (!handler.rememberIncomingMessage(messageDedupKey)) return

        val talk24Entry = parseTalk24EntryMessage(body, rawStanza)
        if (talk24Entry == null) {
            // Only bodies that don't parse as a talk24 entry go to processSpecialMessage, and
            // handling goes on afterwards either way.
            handler.processSpecialMessage(stanza)
        }

        val lastCleared = handler.getLastClearedTimestamp(conversationId)
        // Messages older than the conversation's last clear are not stored, e.g. timestamp 1 000
        // against lastCleared 2 000 is dropped.
        if (timestamp < lastCleared) return

        val stanzaId = stanza.stanzaId
        val dao = handler.chatMessageDao

        // A stanza id already stored for this account means a redelivery: the row is marked
        // RECEIVED and nothing new is inserted.
        if (stanzaId != null && dao.messageExistsByStanzaId(stanzaId, currentXmppJid)) {
            dao.updateMessageStatus(stanzaId, MessageStatus.RECEIVED, currentXmppJid)
            return
        }

        // Both scans below see only these 20 rows, so an older copy can only be caught by
        // isDuplicateStoredMessage.
        val recentMessages = dao.getRecentMessages(conversationId, 20, currentXmppJid)

        // Deduplicate room invitation
        if (roomInvitationJid != null) {
            // An invitation is a repeat when an earlier invitation row names the same room, has
            // the same inviter once any resource is stripped, and lies within ten minutes.
            val isDuplicate = recentMessages.any { msg ->
                msg.type == MessageType.ROOM_INVITATION &&
                    handler.extractRoomInvitationJid(msg.body)
                        .equals(roomInvitationJid, ignoreCase = true) &&
                    msg.participantJid?.substringBefore("/")
                        ?.equals(bareFrom, ignoreCase = true) == true &&
                    Math.abs(msg.timestamp - timestamp) < ROOM_INVITATION_MATCH_WINDOW_MILLIS
            }

            if (isDuplicate) {
                Log.d(
                    TAG,
                    "Filtered duplicate room invitation: $roomInvitationJid from ${toUsername(
                        bareFrom
                    )}"
                )
                return
            }
        }

        // Deduplicate general chat message by content
        val isDuplicateContent =
            recentMessages.any { msg ->
                msg.body == body && msg.isSentByMe == isFromMe &&
                    Math.abs(msg.timestamp - timestamp) < CHAT_DATABASE_MATCH_WINDOW_MILLIS
            }

        // Matches any of the last 20 messages with the same body and the same sending side within
        // 60 s.
        if (isDuplicateContent) {
            Log.d(TAG, "Filtered duplicate chat message by content: $body")
            return
        }

        // The reply is resolved to a local row by stanza id; with no such row replyToId stays
        // null, while the nickname and body from the stanza are still stored.
        val replyRef = XmppExtensions.parseReplyReference(stanza)
        val resolvedReplyToId =
            replyRef?.stanzaId?.let { replyStanzaId ->
                dao.getMessageByStanzaId(replyStanzaId, currentXmppJid)
            }

        val isInvitation = roomInvitationJid != null

        val msgType =
            when {
                isInvitation -> {
                    MessageType.ROOM_INVITATION
                }

                isSystemNotification -> {
                    MessageType.NOTIFICATION
                }

                else -> {
                    MessageType.CHAT
                }
            }

        val serializedUrls = if (isSystemNotification) "" else MessageMediaExtractor.serialize(mediaUrls)

        val senderNick =
            if (isMUCFromStanza) {
                // With no '/' in the id, the empty default gives "".
                conversationId.substringAfter('/', "")
            } else {
                ""
            }

        val hasDelayInfo = delayInfo != null
        // A delayed message is matched against stored copies within 5 000 ms, a live one within
        // 120 000 ms.
        val timestampWindow = if (hasDelayInfo) 5_000L else 120_000L

        val isDuplicateContentGeneral =
            handler.isDuplicateStoredMessage(
                userJid = currentXmppJid,
                contactJid = conversationId,
                isGroupChat = false,
                isSentByMe = isFromMe,
                type = msgType,
                body = body,
                mediaUrlsSerialized = serializedUrls,
                senderNickname = senderNick,
                timestamp = timestamp,
                timestampWindowMs = timestampWindow,
            )

        if (isDuplicateContentGeneral) {
            return
        }

        // A message without a stanza id gets a random UUID, so a later delivery of it can never
        // hit the stanza-id check.
        val safeStanzaId = stanzaId ?: UUID.randomUUID().toString()

        val senderNicknameMuc =
            if (isMUCFromStanza) {
                // Unlike senderNick above, a blank nickname is stored as null rather than "".
                conversationId.substringAfter('/', "").takeIf { it.isNotBlank() }
            } else {
                null
            }

        val messageEntity =
            ChatMessage(
                contactJid = conversationId,
                body = body,
                timestamp = timestamp,
                isSentByMe = isFromMe,
                status = MessageStatus.RECEIVED,
                stanzaId = safeStanzaId,
                senderNickname = senderNicknameMuc,
                rawXml = rawStanza,
                mediaUrlsSerialized = serializedUrls,
                type = msgType,
                participantJid = if (isInvitation) bareFrom else null,
                replyToId = resolvedReplyToId?.id,
                replyToNickname = replyRef?.nickname,
                replyToBody = replyRef?.body,
                ownerJid = currentXmppJid,
            )

        // System notifications are stored even in a muted conversation, while other muted messages
        // are dropped before insert.
        if (!isSystemNotification && handler.isMessagesMuted(conversationId, false)) return
        dao.insertMessage(messageEntity)

        if (isInvitation) {
            // roomInvitationJid is non-null whenever isInvitation is true, which the !! relies on.
            val roomName = toUsername(roomInvitationJid!!)
            val inviterName = toUsername(bareFrom)
            val invitationNotificationTitle =
                handler.context.getString(R.string.room_invitation_notification_body, roomName, inviterName)
            val invitationNotification =
                ChatMessage(
                    contactJid = "system@chat.example",
                    body = invitationNotificationTitle,
                    timestamp = timestamp,
                    isSentByMe = false,
                    status = MessageStatus.RECEIVED,
                    rawXml = rawStanza,
                    type = MessageType.NOTIFICATION,
                    participantJid = bareFrom,
                    ownerJid = currentXmppJid,
                )
            // An invitation is thus stored twice: once in its room-invitation conversation and
            // once as a notification row under the fixed system contact.
            dao.insertMessage(invitationNotification)
        }

        if (!isFromMe) {
            // Invitation alerts use the system contact to match the notification row above, and
            // messages from my own account never notify.
            val notifyId = if (roomInvitationJid != null) "system@chat.example" else conversationId
            val fromDevice = fallbackFrom?.toString()
            handler.maybeNotify(notifyId, body, false, fromDevice)
        }
    }

    companion object {
        private const val TAG = "XmppChatHandler"
        /**
         * 600 000 ms: the same room from the same inviter is accepted again only after ten
         * minutes.
         */
        private const val ROOM_INVITATION_MATCH_WINDOW_MILLIS = 10 * 60 * 1000L
    }
}
