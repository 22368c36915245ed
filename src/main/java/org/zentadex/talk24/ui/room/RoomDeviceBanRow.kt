/*
 * Draws one device-ban entry as a single row: an error-tinted device icon, a text column, then a
 * delete button. The ban data comes in through the constructor and removal goes out through
 * onRemove. The class keeps no state of its own, so each call to Content reflects only the ban it
 * was built with.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.room.RoomDeviceBanUi
import org.zentadex.talk24.util.toUsername

internal class RoomDeviceBanRow(
    private val onRemove: (String) -> Unit,
    private val ban: RoomDeviceBanUi,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.PhonelinkErase,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error
            )
            Spacer(modifier = Modifier.width(12.dp))
            // The weight of 1 lets the text column take all width the icon and button leave, which
            // keeps the delete button at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // If the nick is blank, meaning empty or only spaces such as "  ", the title falls
                // back to the username taken from targetJid. In that case the title and the line
                // below show the same text.
                Text(
                    text = ban.targetNick.ifBlank { ban.targetJid.toUsername() },
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = ban.targetJid.toUsername(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = stringResource(id = R.string.room_protected_device_label),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary
                )
                // The creation time is formatted by compactDateTime and inserted as the argument
                // of the created-at string resource.
                Text(
                    text = stringResource(
                        R.string.room_device_bans_created_at,
                        compactDateTime(ban.createdAt)
                    ),
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Removal is identified by the ban's deviceId, not by its jid, so the callback
            // receives the device identifier.
            IconButton(onClick = { onRemove(ban.deviceId) }) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(id = R.string.room_device_bans_remove),
                    tint = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
