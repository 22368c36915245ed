package org.zentadex.talk24.ui.roster.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.extractRoomInviteJid
import org.zentadex.talk24.util.toUsername

/**
 * An open chat whose last message is a room invitation: it names the room and the inviter and
 * offers reject and accept.
 */
@Composable
fun RoomInvitationChatCard(
    thread: OpenChatThread,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The room comes from the "muc:" link in the message; without one the thread jid stands in.
    val roomJid = extractRoomInviteJid(thread.lastMessage)
        ?: thread.contactJid.removePrefix("room-invitation:")
    val inviter = (thread.participantJid ?: thread.lastSenderNickname).orEmpty()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.room_invitation_title),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = roomJid.toUsername(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (inviter.isNotBlank()) {
                Text(
                    text = stringResource(R.string.room_invitation_from) + " " + inviter.toUsername(),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                OutlinedButton(onClick = onDecline, content = ChatComponentsKt.rejectOutlinedButtonLabel)
                Spacer(Modifier.width(8.dp))
                Button(onClick = onAccept, content = ChatComponentsKt.acceptButtonContent)
            }
        }
    }
}
