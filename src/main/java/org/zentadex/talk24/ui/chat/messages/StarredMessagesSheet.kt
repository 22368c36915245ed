package org.zentadex.talk24.ui.chat.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.util.toUsername

/** The chat's starred messages, newest star first; tapping one jumps to it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StarredMessagesSheet(
    starredMessages: List<ChatMessage>,
    onDismiss: () -> Unit,
    onMessageClick: (ChatMessage) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            text = stringResource(R.string.starred_messages_title),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        if (starredMessages.isEmpty()) {
            Text(
                text = stringResource(R.string.starred_messages_empty),
                modifier = Modifier.padding(16.dp),
            )
        }
        LazyColumn(modifier = Modifier.padding(bottom = 24.dp)) {
            items(starredMessages, key = { it.id }) { message ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onMessageClick(message) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    val sender = if (message.isSentByMe) message.ownerJid.toUsername()
                    else message.senderNickname ?: message.contactJid.toUsername()
                    Text(
                        text = sender + " · " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(message.timestamp)),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(text = message.body, maxLines = 3, overflow = TextOverflow.Ellipsis)
                }
                HorizontalDivider()
            }
        }
    }
}
