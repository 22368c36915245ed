/*
 * Immutable holder pairing a chat message with its extracted media, a nullable reply target plus
 * that target's media, and three boolean flags.
 */
package org.zentadex.talk24.ui.chat.models

import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.util.MessageMediaExtractor

data class MessageUiModel(
    val message: ChatMessage,
    val mediaItems: List<MessageMediaExtractor.MediaItem>,
    val replyTarget: ChatMessage?,
    val replyMediaItems: List<MessageMediaExtractor.MediaItem>,
    val isSubjectChange: Boolean,
    val showDateHeader: Boolean,
    val isFirstUnread: Boolean,
)
