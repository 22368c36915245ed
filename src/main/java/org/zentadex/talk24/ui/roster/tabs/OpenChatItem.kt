package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.components.OpenChatCard
import org.zentadex.talk24.ui.roster.components.SelectionBadge
import org.zentadex.talk24.ui.roster.components.openChatPreview

/**
 * One row of the open chats list. The name and avatar come from contact, the avatar URL override
 * (a joined room's avatar) wins over the contact's avatar bytes, and a preview override replaces
 * the last message. In selection mode the history and menu actions are hidden and a selected row
 * is highlighted with a badge.
 */
@Composable
internal fun OpenChatItem(
    contact: Contact,
    chat: OpenChatThread,
    lastMessagePreviewOverride: String?,
    avatarUrlOverride: String?,
    isPinned: Boolean,
    isSelected: Boolean,
    selectionMode: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onClearClick: () -> Unit,
    onProfileClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        OpenChatCard(
            name = contact.name?.takeIf { it.isNotBlank() } ?: chat.displayName,
            preview = lastMessagePreviewOverride ?: openChatPreview(chat),
            timestamp = chat.lastTimestamp,
            unreadCount = chat.unreadCount,
            isGroupChat = chat.isGroupChat,
            isPinned = isPinned,
            avatarBytes = contact.avatar,
            avatarUrl = avatarUrlOverride,
            showActions = !selectionMode,
            onProfileClick = onProfileClick,
            onHistoryClick = onHistoryClick,
            onDeleteClick = onClearClick,
        )
        if (isSelected) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f))
            )
            SelectionBadge(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 26.dp, top = 14.dp)
            )
        }
    }
}
