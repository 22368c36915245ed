/*
 * Renders one room participant as a row with the display name, a username line and a
 * role/affiliation line, followed by action buttons only when canManage is true. Each button is
 * shown only when its own check passes: kick needs a nickname, ban needs a bare JID, and device
 * ban needs canBanDevice plus a full-JID resource starting with "t24a.". The composable only
 * decides which buttons appear and which value each one forwards; the callbacks passed in do the
 * actual removal or banning.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.util.toUsername

@Composable
private fun ParticipantItemContent(
    participant: RoomParticipant,
    canManage: Boolean,
    onBan: (String) -> Unit,
    onKick: (String) -> Unit,
    onBanDevice: (RoomParticipant) -> Unit,
    canBanDevice: Boolean,
) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(
                safeParticipantDisplayName(participant),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Falls back to fullJid when bareJid is null, so the username line is still shown for
            // participants without a bare JID.
            Text(
                (participant.bareJid ?: participant.fullJid).toUsername(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
            Text(
                "${participant.role} / ${participant.affiliation}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f),
                fontWeight = FontWeight.Medium,
            )
        }
        // Without canManage no buttons are composed at all, and canBanDevice is only checked
        // inside this branch.
        if (canManage) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Kick is addressed by nickname, so a blank nickname hides the button instead of
                // passing an empty name to onKick.
                if (participant.nickname.isNotBlank()) {
                    IconButton(onClick = { onKick(participant.nickname) }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.AutoMirrored.Filled.ExitToApp,
                            "Remove",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                if (!participant.bareJid.isNullOrBlank()) {
                    // bareJid is read again at click time, and let passes it to onBan only if it
                    // is still non-null then.
                    IconButton(onClick = { participant.bareJid?.let(onBan) }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.Default.Block,
                            "Ban",
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }

                // Device ban: only shown for t24a devices and when the user may ban devices.
                val resource = participant.fullJid.substringAfter("/", "")
                // For a full JID such as "user@host/t24a.1", the resource is "t24a.1" and this is
                // true; a full JID with no "/" gives an empty resource and false.
                val isTalk24Android = resource.startsWith("t24a.")
                if (canBanDevice && isTalk24Android) {
                    // Unlike kick and ban, device ban receives the whole participant rather than a
                    // single string.
                    IconButton(onClick = { onBanDevice(participant) }, modifier = Modifier.size(32.dp)) {
                        Icon(
                            Icons.Default.PhoneAndroid,
                            "Ban device (deny reinstall)",
                            tint = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }
}
