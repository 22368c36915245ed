package org.zentadex.talk24.ui.chat.messages

import android.text.format.DateUtils
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.R
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.ui.media.components.MediaContent
import org.zentadex.talk24.util.MessageMediaExtractor
import org.zentadex.talk24.util.toUsername

/**
 * One chat message: sender (rooms), the quoted message, text, media, time with delivery ticks and
 * a star. A tap toggles selection in selection mode; a long press starts it.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    message: ChatMessage,
    onImagePreview: (String) -> Unit,
    onReply: (ChatMessage) -> Unit,
    onReplyClick: (Long) -> Unit,
    onToggleStar: (ChatMessage) -> Unit,
    onNicknameMention: (String) -> Unit,
    onAdminNickname: (String) -> Unit,
    isSelected: Boolean,
    selectionMode: Boolean,
    onToggleSelection: () -> Unit,
    currentlyPlayingUrl: String?,
    onToggleAudio: (String) -> Unit,
    onExpandVideo: (String) -> Unit,
    xmppManager: XmppManager,
    onChatClick: (String, Boolean) -> Unit,
    mediaItems: List<MessageMediaExtractor.MediaItem>,
    replyTarget: ChatMessage?,
    replyMediaItems: List<MessageMediaExtractor.MediaItem>,
    isHighlighted: Boolean,
) {
    val mine = message.isSentByMe
    val container = when {
        isSelected || isHighlighted -> MaterialTheme.colorScheme.tertiaryContainer
        mine -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val content = if (mine) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            shape = RoundedCornerShape(14.dp),
            color = container,
            contentColor = content,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .combinedClickable(
                    onClick = { if (selectionMode) onToggleSelection() },
                    onLongClick = onToggleSelection,
                ),
        ) {
            Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                val nick = message.senderNickname
                if (message.isGroupChat && !mine && !nick.isNullOrBlank()) {
                    Text(
                        text = nick,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.combinedClickable(
                            onClick = { onNicknameMention(nick) },
                            onLongClick = { onAdminNickname(nick) },
                        ),
                    )
                }
                val quoted = replyTarget?.body ?: message.replyToBody
                if (quoted != null) {
                    Box(
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                            .clickable { message.replyToId?.let(onReplyClick) }
                            .padding(6.dp),
                    ) {
                        Column {
                            val quotedNick = replyTarget?.let { it.senderNickname ?: it.contactJid.toUsername() }
                                ?: message.replyToNickname
                            if (!quotedNick.isNullOrBlank()) {
                                Text(quotedNick, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                            }
                            Text(
                                text = quoted.ifBlank { stringResource(R.string.reply_media_attachment) },
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            if (replyMediaItems.isNotEmpty() && quoted.isBlank()) {
                                Text(replyMediaItems.first().url.substringAfterLast('/'), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            }
                        }
                    }
                }
                if (message.body.isNotBlank()) {
                    Text(text = message.body, style = MaterialTheme.typography.bodyLarge)
                }
                MediaContent(
                    displayMedia = mediaItems,
                    currentAudioUrl = currentlyPlayingUrl,
                    onToggleAudio = onToggleAudio,
                    onVideoClick = onExpandVideo,
                    onImageClick = onImagePreview,
                    color = content,
                )
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.align(Alignment.End)) {
                    IconButton(onClick = { onReply(message) }, modifier = Modifier.size(24.dp)) {
                        Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = stringResource(R.string.reply_button), modifier = Modifier.size(16.dp))
                    }
                    IconButton(onClick = { onToggleStar(message) }, modifier = Modifier.size(24.dp)) {
                        Icon(
                            imageVector = if (message.isStarred) Icons.Filled.Star else Icons.Filled.StarBorder,
                            contentDescription = stringResource(if (message.isStarred) R.string.unstar_message_button else R.string.star_message_button),
                            modifier = Modifier.size(16.dp),
                        )
                    }
                    Text(
                        text = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timestamp)),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (mine) {
                        Text(
                            text = when (message.status) {
                                MessageStatus.SENT -> " ✓"
                                MessageStatus.DELIVERED, MessageStatus.RECEIVED -> " ✓✓"
                            },
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/** "Today", "Yesterday" or the date above the first message of a day. */
@Composable
fun DateHeader(timestamp: Long) {
    val label = when {
        DateUtils.isToday(timestamp) -> stringResource(R.string.today)
        DateUtils.isToday(timestamp + DateUtils.DAY_IN_MILLIS) -> stringResource(R.string.yesterday)
        else -> DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(timestamp))
    }
    CenteredChip(label)
}

/** Marks where the unread messages start. */
@Composable
fun UnreadMessagesHeader() {
    CenteredChip(stringResource(R.string.unread_messages_below))
}

/**
 * A room's subject (or a subject change). Room addresses in it (name@conference...) open the
 * room when tapped.
 */
@Composable
fun RoomSubjectHeader(subject: String, onChatClick: (String, Boolean) -> Unit, xmppManager: XmppManager) {
    val roomJid = remember(subject) { ROOM_JID.find(subject)?.value }
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.secondaryContainer,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable(enabled = roomJid != null) { roomJid?.let { onChatClick(it, true) } },
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(stringResource(R.string.room_subject_announcement), style = MaterialTheme.typography.labelSmall)
            Text(subject, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

private val ROOM_JID = Regex("""[A-Za-z0-9._-]+@conference\.[A-Za-z0-9.-]+""")

/** "nick joined" / "nick left" line; room managers can open the admin commands for the user. */
@Composable
fun JoinLeaveNotification(message: ChatMessage, canManageRoom: Boolean, onOpenAdminCommands: (String) -> Unit) {
    val who = message.senderNickname ?: message.participantJid?.toUsername().orEmpty()
    val what = stringResource(if (message.type == MessageType.JOIN) R.string.user_joined else R.string.user_left)
    val target = message.participantJid
    Text(
        text = "$who · $what",
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(enabled = canManageRoom && !target.isNullOrBlank()) { target?.let(onOpenAdminCommands) },
    )
}

@Composable
private fun CenteredChip(text: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Text(text, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp))
        }
    }
}
