package org.zentadex.talk24.data.xmpp

import kotlinx.coroutines.launch
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smackx.carbons.CarbonManager
import org.jivesoftware.smackx.carbons.packet.CarbonExtension
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager
import org.zentadex.talk24.data.ChatMessageDao
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.util.MessageMediaExtractor
import java.util.UUID
import kotlin.math.abs

class XmppChatHandler {

    private suspend fun setupCarbons(
        activeConnection: AbstractXMPPConnection,
        enabled: Boolean,
        ownerJid: String,
    ) {
        // Any exception from carbon setup is swallowed here, and the early returns inside leave
        // setupCarbons entirely.
        runCatching {
            val carbonManager = CarbonManager.getInstanceFor(activeConnection)
            if (!carbonManager.isSupportedByServer) return

            carbonManager.setCarbonsEnabled(enabled)

            // The listener is added at most once per handler, and stays in place after carbons are
            // later disabled.
            if (!enabled || carbonListenerRegistered) return

            carbonManager.addCarbonCopyReceivedListener { direction, carbonCopy, _ ->
                scope.launch {
                    handleCarbon(carbonCopy, direction, ownerJid)
                }
            }
            carbonListenerRegistered = true
        }
    }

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
        // A sent carbon's peer is its recipient and a received carbon's peer is its sender. Bare
        // JIDs make every resource share one conversation.
        val peerJid = when (direction) {
            CarbonExtension.Direction.sent -> carbonCopy.to?.asBareJid()
            CarbonExtension.Direction.received -> carbonCopy.from?.asBareJid()
        } ?: return

        val peer = peerJid.toString()
        // A carbon without a stanza id gets a fresh UUID, which cannot match a stored row, so the
        // body and time checks below are the only guard against duplicates for it.
        val stanzaId = carbonCopy.stanzaId ?: UUID.randomUUID().toString()
        if (chatMessageDao.getMessageByStanzaId(stanzaId, ownerJid) != null) return

        // This is the local processing time, not the time the message was originally sent.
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
        // A row stored at 1000 ms with the same body and direction suppresses a carbon handled at
        // 5500 ms, since 4500 < 5000.
        if (recentDuplicate) return

        if (
            isDuplicateStoredMessage(
                ownerJid = ownerJid,
                contactJid = peer,
                isGroupMessage = false,
                isSentByMe = isSentByMe,
                messageType = MessageType.CHAT,
                body = body,
                mediaUrlsJson = mediaUrlsJson,
                rawXml = "",
                timestamp = timestamp,
                thresholdMs = 120_000L,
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
                mediaUrlsJson = mediaUrlsJson,
            )
        )
    }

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

            // The flag keeps repeated setup calls from stacking listeners. Only the receipt mode
            // changes on later calls.
            if (!receiptListenerRegistered) {
                receiptManager.addReceiptReceivedListener { _, _, receiptId, _ ->
                    scope.launch {
                        handleReceipt(receiptId!!, ownerJid)
                    }
                }
                receiptListenerRegistered = true
            }
            // Chat markers are set up only if the receipt steps above did not throw.
            setupChatMarkers()
        }
    }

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
