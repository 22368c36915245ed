/*
 * Immutable value summarizing a conversation by its latest message, timestamp, type and sender,
 * plus an unread count defaulting to zero.
 */
package org.zentadex.talk24.model

data class OpenChatThread(
    val lastMessageId: Long = 0L,
    val contactJid: String,
    val lastMessage: String,
    val lastTimestamp: Long,
    val isGroupChat: Boolean,
    val unreadCount: Int = 0,
    val lastSenderNickname: String? = null,
    val lastMessageType: MessageType = MessageType.CHAT,
    val participantJid: String? = null
)
