package org.zentadex.talk24.ui.chat.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.ui.call.CallEventMessageCard
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.entertainment.components.RoomGameResultMessageCard
import org.zentadex.talk24.ui.entertainment.components.parseRoomGameResultMessage

// ─────────────────────────────────────────────────────────────────────────────
// Message-Liste
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun ChatMessageList(
    messages: List<MessageUiModel>,
    listState: androidx.compose.foundation.lazy.LazyListState,
    showRoomSubject: Boolean,
    roomSubject: String?,
    canManageRoom: Boolean,
    selectedMessages: Set<Long>,
    selectionMode: Boolean,
    currentlyPlayingUrl: String?,
    highlightedMessageId: Long?,
    xmppManager: XmppManager,
    onChatClick: (String, Boolean) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    onReply: (ChatMessage) -> Unit,
    onReplyClick: (Long) -> Unit,
    onToggleStar: (ChatMessage) -> Unit,
    onNicknameMention: (String) -> Unit,
    onAdminNickname: (String) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleAudio: (String) -> Unit,
    onExpandVideo: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = 16.dp)
    ) {
        // A null or blank subject shows no header, even when showRoomSubject is true.
        if (showRoomSubject && !roomSubject.isNullOrBlank()) {
            // This fixed string key sits next to Long ids and stanza-id strings in the same key
            // space, so it must not equal any message key.
            item(key = "room_subject_header") {
                RoomSubjectHeader(roomSubject, onChatClick, xmppManager)
            }
        }
        // LazyColumn requires keys to be unique within the list and uses them to keep each row's
        // state and the scroll position when messages are added or reordered. Ids of 0 or below
        // count as absent, so unsaved messages fall through to the stanza id.
        itemsIndexed(
            items = messages,
            // Stable key: database id if present, otherwise stanza id, otherwise jid + timestamp
            key = { _, item ->
                item.message.id.takeIf { it > 0L }
                    ?: item.message.stanzaId
                    ?: "${item.message.contactJid}-${item.message.timestamp}"
            }
        ) { _, model ->
            if (model.isFirstUnread) UnreadMessagesHeader()
            // Both headers are part of the message's own item, so they scroll and animate with it
            // and share its key. The unread header always comes above the date header.
            if (model.showDateHeader) DateHeader(model.message.timestamp)
            // A subject change is shown as a header built from the message body, never as a
            // bubble.
            if (model.isSubjectChange) {
                RoomSubjectHeader(model.message.body, onChatClick, xmppManager)
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 12.dp
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    ChatMessageListItem(
                        model = model,
                        canManageRoom = canManageRoom,
                        selectedMessages = selectedMessages,
                        selectionMode = selectionMode,
                        currentlyPlayingUrl = currentlyPlayingUrl,
                        highlightedMessageId = highlightedMessageId,
                        xmppManager = xmppManager,
                        onChatClick = onChatClick,
                        onOpenAdminCommands = onOpenAdminCommands,
                        onImagePreview = onImagePreview,
                        onReply = onReply,
                        onReplyClick = onReplyClick,
                        onToggleStar = onToggleStar,
                        onNicknameMention = onNicknameMention,
                        onAdminNickname = onAdminNickname,
                        onToggleSelection = onToggleSelection,
                        onToggleAudio = onToggleAudio,
                        onExpandVideo = onExpandVideo
                    )
                }
            }
        }
    }
}

/**
 * Renders one message by type. Any type not listed below falls through to a regular bubble. In the
 * bubble, admin nickname taps are dropped unless canManageRoom is true, and a null
 * highlightedMessageId highlights nothing.
 */
@Composable
private fun ChatMessageListItem(
    model: MessageUiModel,
    canManageRoom: Boolean,
    selectedMessages: Set<Long>,
    selectionMode: Boolean,
    currentlyPlayingUrl: String?,
    highlightedMessageId: Long?,
    xmppManager: XmppManager,
    onChatClick: (String, Boolean) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    onReply: (ChatMessage) -> Unit,
    onReplyClick: (Long) -> Unit,
    onToggleStar: (ChatMessage) -> Unit,
    onNicknameMention: (String) -> Unit,
    onAdminNickname: (String) -> Unit,
    onToggleSelection: (Long) -> Unit,
    onToggleAudio: (String) -> Unit,
    onExpandVideo: (String) -> Unit,
) {
    when (model.message.type) {
        MessageType.ENTRY_MESSAGE -> EntryMessageInlineCard(model.message)
        MessageType.JOIN, MessageType.LEAVE ->
            JoinLeaveNotification(model.message, canManageRoom, onOpenAdminCommands)
        MessageType.CALL_EVENT ->
            CallEventMessageCard(
                message = model.message,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
            )
        // Invitations draw nothing here, but the item still exists in the list, so its unread and
        // date headers can still appear.
        MessageType.ROOM_INVITATION -> Unit
        MessageType.NOTIFICATION -> {
            // A blank notification produces an empty item rather than an empty card.
            if (model.message.body.isNotBlank()) {
                NotificationMessageCard(body = model.message.body)
            }
        }
        else ->
            MessageBubble(
                message = model.message,
                onImagePreview = onImagePreview,
                onReply = onReply,
                onReplyClick = onReplyClick,
                onToggleStar = onToggleStar,
                onNicknameMention = onNicknameMention,
                onAdminNickname = { nick -> if (canManageRoom) onAdminNickname(nick) },
                isSelected = selectedMessages.contains(model.message.id),
                selectionMode = selectionMode,
                onToggleSelection = { onToggleSelection(model.message.id) },
                currentlyPlayingUrl = currentlyPlayingUrl,
                onToggleAudio = onToggleAudio,
                onExpandVideo = onExpandVideo,
                xmppManager = xmppManager,
                onChatClick = onChatClick,
                mediaItems = model.mediaItems,
                replyTarget = model.replyTarget,
                replyMediaItems = model.replyMediaItems,
                isHighlighted = highlightedMessageId != null && model.message.id == highlightedMessageId
            )
    }
}

@Composable
private fun NotificationMessageCard(body: String) {
    // Parsing runs once per distinct body and is cached across recompositions. A null result means
    // the body is not a game result, so the generic card is used instead.
    val parsed = remember(body) { parseRoomGameResultMessage(body) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        if (parsed != null) {
            RoomGameResultMessageCard(
                message = parsed,
                modifier = Modifier.fillMaxWidth(0.92f)
            )
        } else {
            // The row inside uses the same 0.92 width fraction as the game card, so both kinds of
            // notification line up at the same width.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f),
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                tonalElevation = 2.dp,
                shadowElevation = 1.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth(0.92f)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The content description is null because the icon is decorative; the text
                    // next to it carries the meaning for accessibility.
                    Icon(
                        imageVector = Icons.Filled.Notifications,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp)
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = body,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Start
                    )
                }
            }
        }
    }
}
