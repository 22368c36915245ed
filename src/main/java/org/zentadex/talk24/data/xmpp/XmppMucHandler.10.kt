package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jxmpp.jid.EntityBareJid
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.R
import org.zentadex.talk24.data.ChatMessageDao
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.util.toUsername

class XmppMucHandler(
    getContext: () -> Context,
    getConnection: () -> AbstractXMPPConnection?,
    private val chatMessageDao: ChatMessageDao,
    private val getAuthenticatedUserJid: () -> String?,
    private val normalizeRoomJid: (String) -> String,
    private val maybeNotify: (String, String, Boolean, String?) -> Unit,
    private val reportError: (String, Throwable?) -> Unit
) : XmppBaseHandler(getContext, getConnection) {

    private companion object {
        private const val TAG = "XmppMucHandler"
        private const val SYSTEM_NOTIFICATION_JID = "system@messenger.example"
    }

    /**
     * Keyed by bare room JID; runMucAction looks rooms up here and reads it from Dispatchers.IO
     * threads.
     */
    private val joinedRooms = ConcurrentHashMap<EntityBareJid, MultiUserChat>()

    suspend fun handleIncomingRoomInvitation(
        roomJid: String,
        inviterJid: String,
        reason: String,
        rawXml: String
    ) {
        if (roomJid.isBlank()) return

        val myJid = getAuthenticatedUserJid() ?: return
        // A blank inviter is recorded as the system JID, so the duplicate match and participantJid
        // always have a value.
        val effectiveInviter = inviterJid.ifBlank { SYSTEM_NOTIFICATION_JID }
        val invitationBody = buildRoomInvitationBody(roomJid, reason)

        // Uses the same conversation key the insert below writes, so these two strings must stay
        // identical; only the 20 newest rows are checked.
        val recentMessages = chatMessageDao.getRecentMessages("room-invitation:$roomJid", 20, myJid)
        // An invitation from the same inviter within the last ten minutes counts as a duplicate
        val isDuplicate = recentMessages.any { message ->
            message.type == MessageType.ROOM_INVITATION &&
                message.participantJid?.substringBefore("/")?.equals(effectiveInviter.substringBefore("/"), ignoreCase = true) == true &&
                kotlin.math.abs(message.timestamp - System.currentTimeMillis()) < 10 * 60 * 1000
        }

        if (isDuplicate) {
            Log.d(TAG, "Filtered duplicate room invitation from ${effectiveInviter.toUsername()} to ${roomJid.toUsername()}")
            return
        }

        val inviterDisplay = inviterJid.toUsername()
        val roomDisplay = roomJid.toUsername()
        // The xmppId includes the current time, so a repeat invitation outside the ten-minute
        // window still gets its own id.
        val invitationMessage = ChatMessage(
            myJid = myJid,
            conversationJid = "room-invitation:$roomJid",
            body = invitationBody,
            timestamp = System.currentTimeMillis(),
            isSentByMe = false,
            status = MessageStatus.RECEIVED,
            xmppId = "room-invite:$roomJid:$inviterJid:${invitationBody.hashCode()}:${System.currentTimeMillis()}",
            isRead = false,
            senderDisplayName = inviterDisplay,
            rawStanza = rawXml,
            type = MessageType.ROOM_INVITATION,
            participantJid = effectiveInviter
        )
        chatMessageDao.insertMessage(invitationMessage)

        // The "room-invite-notice" prefix keeps this id apart from the invitation row's
        // "room-invite" id.
        val notifId = "room-invite-notice:$roomJid:$inviterJid:${invitationBody.hashCode()}:${System.currentTimeMillis()}"
        val notifBody = getContext().getString(R.string.room_invitation_notification_body, roomDisplay, inviterDisplay)
        val systemTitle = getContext().getString(R.string.system_notifications_title)
        val notificationMessage = ChatMessage(
            myJid = myJid,
            conversationJid = SYSTEM_NOTIFICATION_JID,
            body = notifBody,
            timestamp = System.currentTimeMillis(),
            isSentByMe = false,
            status = MessageStatus.RECEIVED,
            xmppId = notifId,
            isRead = false,
            senderDisplayName = systemTitle,
            rawStanza = rawXml,
            type = MessageType.NOTIFICATION,
            participantJid = effectiveInviter
        )
        chatMessageDao.insertMessage(notificationMessage)
        // The alert goes to the system conversation but carries the invitation body, not
        // notifBody.
        maybeNotify(SYSTEM_NOTIFICATION_JID, invitationBody, false, null)
    }

    private fun sendRoomInvitationFallback(inviteeJid: String, roomJid: String, password: String) {
        // Without a connection nothing is sent and nothing is logged.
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
     * With reason "pw" this gives "<title>\npw\n\nmuc:<room>"; a blank reason gives
     * "<title>\nmuc:<room>".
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
     * Returns false on any Throwable, including an unjoined room or a failed refresh, after
     * reporting it as "action:room".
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
            // Only joined rooms are served; the key must be normalized the same way as at join
            // time.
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

    private data class RoomService(val roomJid: String) {
        val room: String = roomJid.substringBefore("@").trim()
        val service: String = roomJid.substringAfter("@", "").trim()
        val commandHost: String = service.removePrefix("conference.").ifBlank { service }
    }
}
