package org.zentadex.talk24.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.AnnouncementType
import org.zentadex.talk24.model.ServerAnnouncement

/** The server's current announcements, stacked over the top of the screen. */
@Composable
fun AnnouncementOverlay(
    announcements: List<ServerAnnouncement>,
    onAcknowledge: (ServerAnnouncement) -> Unit,
    onOpenChat: (roomJid: String, announcement: ServerAnnouncement) -> Unit,
) {
    val content = remember(announcements, onAcknowledge, onOpenChat) {
        AnnouncementItemContent(announcements, onAcknowledge, onOpenChat)
    }
    LazyColumn(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(announcements.size, key = { announcements[it].id }) { index ->
            with(content) { Content(index) }
        }
    }
}

/** One announcement card; its colour tells the tier apart. */
@Composable
fun PremiumCardItem(
    announcement: ServerAnnouncement,
    onDismiss: () -> Unit,
    onJoinRoom: (roomJid: String) -> Unit,
) {
    val (container, title) = when (announcement.type) {
        AnnouncementType.VIP -> Color(0xFF4A148C) to stringResource(R.string.entry_message_vip_title)
        AnnouncementType.GOLD -> Color(0xFF8D6E00) to stringResource(R.string.announcement_gold_title)
        AnnouncementType.SILVER -> Color(0xFF455A64) to stringResource(R.string.announcement_silver_title)
        AnnouncementType.NORMAL -> Color(0xFF1565C0) to null
    }
    Card(colors = CardDefaults.cardColors(containerColor = container, contentColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            Text(announcement.displayText, style = MaterialTheme.typography.bodyMedium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                announcement.roomJid?.let { roomJid ->
                    TextButton(onClick = { onJoinRoom(roomJid) }) { Text(stringResource(R.string.join_room_button), color = Color.White) }
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.dismiss_button), color = Color.White) }
            }
        }
    }
}
