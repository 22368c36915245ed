/*
 * Renders a lazy list of device bans for a room and supplies helpers that format names and
 * timestamps. The list always begins with a full-width button item, followed by either one
 * centered empty-state message or one row per ban keyed by device ID. The name helpers trim
 * nicknames and fall back to the account name from a JID when a nickname is blank, longer than 32
 * characters, or matches the checked patterns.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.util.toUsername

@Composable
private fun RoomDeviceBansList(
    list: List<RoomDeviceBanUi>,
    emptyText: String,
    onClick: () -> Unit,
    onUnban: (String) -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { RoomDirectoryScreenButtonLabel() }
        }
        if (list.isEmpty()) {
            item {
                Box(
                    modifier = Modifier.fillParentMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        emptyText,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            // Keys keep row state tied to the device across updates, and two bans with the same
            // deviceId would make the lazy list throw.
            items(list, key = { it.deviceId }) { row ->
                RoomDeviceBanRow(row, onUnban)
            }
        }
    }
}

private fun displayUserName(jid: String): String {
    return jid.toUsername()
}

private fun compactDateTime(epochSeconds: Long): String {
    // A zero or negative value shows "-" instead of a 1970 date.
    if (epochSeconds <= 0L) return "-"
    val formatter = java.text.DateFormat.getDateTimeInstance(
        java.text.DateFormat.SHORT,
        java.text.DateFormat.SHORT
    )
    // Date expects milliseconds, so 1700000000 seconds becomes 1700000000000.
    return formatter.format(java.util.Date(epochSeconds * 1000L))
}

// Nicknames that look auto-generated fall back to the account name.
private fun cleanVisitorDisplayName(visitor: RecentRoomVisitorUi): String {
    val clean = visitor.nickname.trim()
    // For deviceId "abc", a nickname like "phone.abc.2" matches the middle check.
    val looksTechnical = clean.startsWith("t24a.", ignoreCase = true) ||
        clean.contains(".${visitor.deviceId}.", ignoreCase = true) ||
        clean.length > 32
    return if (clean.isNotBlank() && !looksTechnical) clean else visitor.bareJid.toUsername()
}

// Nicknames or resources that look auto-generated fall back to the account name.
private fun safeParticipantDisplayName(participant: RoomParticipant): String {
    val clean = participant.nickname.trim()
    // This is the text after the first slash, or empty when fullJid has no slash.
    val resource = participant.fullJid.substringAfter("/", "")
    val looksTechnical = clean.startsWith("t24a.", ignoreCase = true) ||
        resource.startsWith("t24a.", ignoreCase = true) ||
        clean.length > 32
    // When bareJid is null, the full JID is used instead.
    return if (clean.isNotBlank() && !looksTechnical) clean else (participant.bareJid ?: participant.fullJid).toUsername()
}
