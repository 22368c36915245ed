/*
 * Immutable record of one chat message with its two parties, body, time and direction, plus
 * optional group, reply, media and starring details.
 */
package org.zentadex.talk24.model

/**
 * Only ownerJid, contactJid, body, timestamp and isSentByMe lack defaults, so every construction
 * must supply them.
 */
data class ChatMessage(
    val id: Long = 0,
    val ownerJid: String,
    val contactJid: String,
    val body: String,
    val timestamp: Long,
    val isSentByMe: Boolean,
    val status: MessageStatus = MessageStatus.SENT,
    val stanzaId: String? = null,
    val isGroupChat: Boolean = false,
    val senderNickname: String? = null,
    val rawXml: String? = null,
    val mediaUrlsSerialized: String = "",
    val type: MessageType = MessageType.CHAT,
    val participantJid: String? = null,
    val replyToId: Long? = null,
    val replyToNickname: String? = null,
    val replyToBody: String? = null,
    val senderHatsSerialized: String = "",
    val isStarred: Boolean = false,
    val starredAt: Long? = null
)
