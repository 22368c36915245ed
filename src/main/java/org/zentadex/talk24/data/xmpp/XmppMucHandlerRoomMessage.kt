package org.zentadex.talk24.data.xmpp

import kotlin.math.abs
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.delay.packet.DelayInformation
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jxmpp.jid.Jid
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.util.MessageMediaExtractor
import org.zentadex.talk24.util.XmppExtensions
import org.zentadex.talk24.util.parseTalk24EntryMessage

/**
 * Handles one incoming room message. The checks run in this order: subject, stage and
 * entertainment events, mute, empty, stanza-id duplicate, content duplicate, fingerprint
 * duplicate, then store, entry card and notification.
 */
private suspend fun XmppMucHandler.processRoomMessage(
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

    // Entertainment events replayed from room history carry delay information and are not
    // dispatched again.
    val delayedEarly = DelayInformation.from(stanza) != null
    if (isTalk24EntertainmentRealtimeEvent(text)) {
        if (!delayedEarly) {
            onEntertainmentEvent(parseTalk24EntertainmentEvent(roomJid, text, false))
        }
        return
    }
    // Results are dispatched and then also stored as a normal message, unlike realtime events.
    if (isTalk24EntertainmentResult(text) && !delayedEarly) {
        onEntertainmentEvent(parseTalk24EntertainmentEvent(roomJid, text, true))
    }

    // The stanza must be a Message, or this cast throws.
    val rawXml = (stanza as Message).toXML().toString()
    val talk24Entry = parseTalk24EntryMessage(text, rawXml)

    // Only non-entry messages are dropped when the room is muted. Entry messages are still stored.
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
    // A message counts as own if the occupant's real JID matches ours, or if its nickname equals
    // our room nickname.
    val isOwn = (occupantJid != null && occupantJid.asBareJid() == myBareJid) ||
                (senderNick.isNotBlank() && senderNick == myNick)
    
    // Without an authenticated user there is no owner to store the message under, so it is
    // dropped.
    val ownerUid = getAuthenticatedUserJid.invoke() ?: return
    
    val delayInfo = DelayInformation.from(stanza)
    val isDelayed = delayInfo != null
    val finalTimestamp = delayInfo?.stamp?.time ?: System.currentTimeMillis()

    val clearedAt = getLastClearedTimestamp.invoke(roomJid)
    // Messages older than the room's last clear are not restored.
    if (finalTimestamp < clearedAt) return

    if (stanzaId != null) {
        val exists = chatMessageDao.messageExistsByStanzaId(stanzaId, ownerUid)
        if (exists) {
            // A groupchat echo of a stored stanza marks that message as RECEIVED.
            if (stanza.type == Message.Type.groupchat) {
                chatMessageDao.updateMessageStatus(stanzaId, MessageStatus.RECEIVED, ownerUid)
            }
            
            // A live entry echoed within 5 seconds still shows its card.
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

    val replyRef = XmppExtensions.parseReplyReference(stanza)
    val replyTo = replyRef?.stanzaId?.let {
        chatMessageDao.getMessageByStanzaId(it, ownerUid)
    }

    val messageType = when {
        talk24Entry != null -> MessageType.ENTRY_MESSAGE
        isSubjectChange -> MessageType.SUBJECT_CHANGE
        senderNick.isBlank() -> MessageType.NOTIFICATION
        else -> MessageType.CHAT
    }

    val normalizedMedia = MessageMediaExtractor.serialize(mediaUrls)
    // Compares against the last 50 stored messages with the same text. CHAT matches within 1 hour
    // (3,600,000 ms), and subjects match within 24 hours (86,400,000 ms).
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
                    recent.type == MessageType.CHAT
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

    // History replays use a 1-hour window. Live messages use 2 minutes (120,000 ms).
    val dedupeWindowMs = if (isDelayed) 60 * 60_000L else 2 * 60_000L
    val isDuplicate = isDuplicateStoredMessage(
        ownerUid = ownerUid,
        roomJid = roomJid,
        isOwn = isOwn,
        messageType = messageType,
        text = text,
        normalizedMedia = normalizedMedia,
        senderName = senderNick,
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

    val entity = ChatMessage(
        uid = ownerUid,
        chatPartnerJid = roomJid,
        body = text,
        timestamp = finalTimestamp,
        isSentByMe = isOwn,
        status = MessageStatus.RECEIVED,
        stanzaId = stanzaId ?: java.util.UUID.randomUUID().toString(),
        isGroupChat = true,
        senderName = senderNick,
        rawStanza = rawXml,
        mediaUrl = normalizedMedia,
        type = messageType,
        affiliation = talk24Entry?.kind ?: occupantJid?.toString(),
        replyToId = replyTo?.id,
        replyToSenderName = replyRef?.nickname,
        replyToBody = replyRef?.body,
        hats = XmppExtensions.parseHats(stanza).joinToString(",")
    )
    val localId = chatMessageDao.insertMessage(entity)
    
    // Entry cards are shown only for live (non-delayed) entries.
    if (talk24Entry != null && !isDelayed) {
        // The inserted row id is copied in so the card refers to the stored row.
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
        // Media-only messages have a blank body, so a placeholder is shown instead.
        val notificationBody = if (body.isBlank()) context.getString(R.string.media_notif_placeholder) else body
        maybeNotify.invoke(roomJid, notificationBody, true, stanza.from?.toString())
    }
}
