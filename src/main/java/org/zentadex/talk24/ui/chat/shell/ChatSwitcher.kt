package org.zentadex.talk24.ui.chat.shell

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.util.toUsername

@Composable
fun InstantChatSwitcher(
    recentChats: List<OpenChatThread>,
    currentContactJid: String,
    modifier: Modifier = Modifier,
    pinnedJids: Set<String> = emptySet(),
    onOpenChatsClick: (() -> Unit)? = null,
    onChatClick: (String, Boolean) -> Unit
) {
    val sortedChats = androidx.compose.runtime.remember(recentChats, currentContactJid, pinnedJids) {
        recentChats
            .filter { it.contactJid != currentContactJid }
            .sortedWith(
                compareByDescending<OpenChatThread> { pinnedJids.contains(it.contactJid.lowercase()) }
                    .thenByDescending { it.lastTimestamp }
            )
            .take(12)
    }

    AnimatedVisibility(
        visible = true,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut()
    ) {
    Column(modifier = modifier) {
    LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.95f))
                .padding(vertical = 4.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Button leading to the open chats list
            item(key = "go_to_open_chats") {
                GoToOpenChatsButton(onClick = { onOpenChatsClick?.invoke() })
            }

            // 2. Visual Divider
            if (sortedChats.isNotEmpty()) {
                item(key = "switcher_divider") {
                    Box(
                        modifier = Modifier
                            .height(24.dp)
                            .width(0.5.dp)
                            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
                    )
                }
            }

            // Recent Chats (Ordered)
            items(sortedChats, key = { it.contactJid }) { thread ->
                val isPinned = pinnedJids.contains(thread.contactJid.lowercase())
                QuickSwitcherAvatar(
                    thread = thread,
                    isPinned = isPinned,
                    onClick = { onChatClick(thread.contactJid, thread.isGroupChat) }
                )
            }
        }
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
        )
    }
}
}

@Composable
private fun GoToOpenChatsButton(onClick: () -> Unit) {
    val context = LocalContext.current
    val label = androidx.compose.runtime.remember {
        context.getString(R.string.open_chats_tab)
    }
    Column(
        modifier = Modifier
            .width(44.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(32.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary,
            tonalElevation = 4.dp,
            shadowElevation = 2.dp
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Message,
                    contentDescription = label,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
        Spacer(Modifier.height(1.dp))
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 8.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Black
            ),
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
    }
}

@Composable
fun QuickSwitcherAvatar(
    thread: OpenChatThread,
    isPinned: Boolean = false,
    onClick: () -> Unit
) {
    val errorColor = MaterialTheme.colorScheme.error
    val hasUnread = thread.unreadCount > 0

    Column(
            modifier = Modifier
                .width(44.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ).animateContentSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
        Box(contentAlignment = Alignment.TopEnd) {
            // Medium Avatar (32.dp)
            Surface(
                modifier = Modifier
                    .size(32.dp)
                    .shadow(
                        elevation = if (hasUnread) 4.dp else 0.dp,
                        shape = CircleShape,
                        spotColor = errorColor
                    ),
                shape = CircleShape,
                color = if (hasUnread) {
                    MaterialTheme.colorScheme.primaryContainer
                } else MaterialTheme.colorScheme.surfaceVariant,
                tonalElevation = if (hasUnread) 4.dp else 1.dp,
                shadowElevation = 0.dp,
                border = when {
                    isPinned -> androidx.compose.foundation.BorderStroke(1.5.dp, MaterialTheme.colorScheme.tertiary)
                    hasUnread -> androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.primary)
                    else -> null
                }
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(
                        imageVector = if (thread.isGroupChat) Icons.Default.Groups else Icons.AutoMirrored.Filled.Message,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = if (hasUnread) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
                    )
                }
            }

            if (hasUnread) {
                Surface(
                    modifier = Modifier
                        .size(14.dp)
                        .offset(x = 2.dp, y = (-2).dp),
                    shape = CircleShape,
                    color = errorColor,
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp,
                    border = androidx.compose.foundation.BorderStroke(1.5.dp, MaterialTheme.colorScheme.surface)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = if (thread.unreadCount > 9) "+" else thread.unreadCount.toString(),
                            style = MaterialTheme.typography.labelSmall,
                            fontSize = 7.sp,
                            fontWeight = FontWeight.Black,
                            color = Color.White
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(1.dp))
        Text(
            text = thread.contactJid.toUsername(),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = 8.sp,
                fontWeight = if (hasUnread || isPinned) androidx.compose.ui.text.font.FontWeight.Bold else androidx.compose.ui.text.font.FontWeight.Medium
            ),
            color = when {
                hasUnread -> MaterialTheme.colorScheme.primary
                isPinned -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
            },
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
