/*
 * Renders one recent-visitor row: an icon, a text column with the name, an optional username, the
 * last-seen time and an optional device label, then a visit-count badge and an options menu.
 * Whether the menu is open lives in the caller-owned showMenu state. The options button sets that
 * state, and each menu action or dismissal clears it. The menu passes the visitor back through
 * onInvite or onBanDevice, and the ban action is enabled only when canBanDevice is true and the
 * visitor's deviceId is non-blank.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.util.toUsername

/**
 * The row cell for each recent visitor.
 */
@Composable
internal fun RecentVisitorRowContent(
    visitor: RecentRoomVisitorUi,
    showMenu: MutableState<Boolean>,
    onInvite: (RecentRoomVisitorUi) -> Unit,
    canBanDevice: Boolean,
    onBanDevice: (RecentRoomVisitorUi) -> Unit,
) {
    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Visibility, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text column fill the width left over, which pushes the badge and menu
        // button to the end of the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
            val displayName = cleanVisitorDisplayName(visitor)
            Text(displayName, fontWeight = FontWeight.Bold)
            // Only show the username when the display name isn't simply the JID's local part
            if (!displayName.equals(visitor.bareJid.substringBefore("@"), ignoreCase = true)) {
                // For example, display name "Alice" with bare JID "alice@host" hides this line
                // because case is ignored, while "Alice Smith" shows it. A JID without "@" is
                // compared as a whole string.
                Text(
                    visitor.bareJid.toUsername(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            Text(stringResource(R.string.room_last_visitors_seen_at, compactDateTime(visitor.lastSeen)), style = MaterialTheme.typography.labelSmall)
            // This is the same non-blank deviceId test that enables the ban-device item below.
            if (visitor.deviceId.isNotBlank()) {
                Text(
                    stringResource(R.string.room_protected_device_label),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Badge {
            // Caps the label width, so 1000 visits shows "999+" while 999 shows "999".
            val countText = if (visitor.visits > 999) "999+" else visitor.visits.toString()
            Text(countText, maxLines = 1, modifier = Modifier)
        }
        Box{
            // Setting the caller-owned state to true makes the DropdownMenu below expand on the
            // next recomposition.
            IconButton(onClick = { showMenu.value = true }, modifier = Modifier) {
                Icon(Icons.Default.MoreVert, contentDescription = stringResource(R.string.common_options))
            }
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = { showMenu.value = false },
                modifier = Modifier
            ) {
                // Each item clears showMenu first, so the menu is closed by the time the callback
                // runs.
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.room_invite)) },
                    onClick = {
                        showMenu.value = false
                        onInvite(visitor)
                    }
                )
                // When disabled, for example when canBanDevice is true but deviceId is blank, the
                // item is still shown but ignores clicks.
                DropdownMenuItem(
                    enabled = canBanDevice && visitor.deviceId.isNotBlank(),
                    text = { Text(stringResource(R.string.room_ban_device)) },
                    onClick = {
                        showMenu.value = false
                        onBanDevice(visitor)
                    }
                )
            }
        }
    }
}
