package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.util.toUsername

/** The conversation a found message belongs to, by the local part of its jid. */
@Composable
internal fun SearchResultHeadline(message: ChatMessage) {
    Text(
        text = message.contactJid.toUsername(),
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** The found message itself, prefixed with the sender's nickname in group chats. */
@Composable
internal fun SearchResultSupporting(message: ChatMessage) {
    val nickname = message.senderNickname
    Text(
        text = if (message.isGroupChat && !nickname.isNullOrBlank()) "$nickname: ${message.body}" else message.body,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** When the found message was sent. */
@Composable
internal fun SearchResultTrailing(message: ChatMessage) {
    Text(
        text = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(message.timestamp)),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
