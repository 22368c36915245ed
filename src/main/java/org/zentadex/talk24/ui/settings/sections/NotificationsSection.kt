/*
 * Renders the notification settings panel, reading and writing state held on SettingsViewModel.
 * Toggles for global notifications, call ringtone and call vibration bind to view-model properties
 * through value/setter pairs. Two chips choose the call ringtone mode by comparing a string
 * property against literal values. The per-chat mute list combines two lifecycle-aware flows: the
 * conversation list, and a map of per-conversation controls keyed by conversation id. Tapping a
 * chat's bell sends the flipped mute flag back through updateConversationControl, and the row only
 * changes once the controls flow emits a new map.
 */
package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ConversationControl
import org.zentadex.talk24.ui.settings.ConversationControlUiItem
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.components.DetailContainer
import org.zentadex.talk24.ui.settings.components.SettingsToggleItem

/**
 * Takes the view model directly and keeps no local state; every control writes straight back into
 * the view model.
 */
@Composable
fun NotificationsDetail(viewModel: SettingsViewModel) {
    // Collection pauses while the lifecycle is below STARTED; an empty list selects the
    // placeholder text further down instead of the chat rows.
    val conversationItems by viewModel.conversationItems.collectAsStateWithLifecycle()
    // Map keyed by conversationId; conversations without an entry fall back to a default control
    // when rows are built.
    val conversationControls by viewModel.conversationControls.collectAsStateWithLifecycle()

    DetailContainer {
        // Global notifications
        Text(stringResource(R.string.notifications_enabled_label), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        // Arguments are title, description, current value and setter, in that order; the title
        // reuses the string shown in the heading above.
        SettingsToggleItem(
            stringResource(R.string.notifications_enabled_label),
            stringResource(R.string.notif_settings_desc),
            viewModel.notificationsEnabled,
            { viewModel.notificationsEnabled = it },
            icon = Icons.Default.NotificationsActive
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp), 
            color = Color.White.copy(alpha = 0.1f)
        )

        // Voice Call Settings
        Text(stringResource(R.string.voice_call_settings_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(12.dp))
        
        // The call toggles are not gated on the global switch: each one reads and writes its own
        // property whatever notificationsEnabled holds.
        SettingsToggleItem(
            stringResource(R.string.voice_call_ringtone_enabled),
            stringResource(R.string.voice_call_ringtone_enabled_desc),
            viewModel.voiceCallRingtoneEnabled,
            { viewModel.voiceCallRingtoneEnabled = it },
            icon = Icons.Default.Call
        )
        
        SettingsToggleItem(
            stringResource(R.string.voice_call_vibration_enabled),
            stringResource(R.string.voice_call_vibration_enabled_desc),
            viewModel.voiceCallVibrationEnabled,
            { viewModel.voiceCallVibrationEnabled = it },
            icon = Icons.Default.Vibration
        )

        // The two chips act as a single-choice group. Selection comes from matching
        // voiceCallRingtoneMode against "default" or "silent", so any other stored value leaves
        // both chips unselected.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The leading icon is passed only while this chip is selected; otherwise null is
            // passed, leaving the chip without an icon.
            FilterChip(
                selected = viewModel.voiceCallRingtoneMode == "default",
                onClick = { viewModel.voiceCallRingtoneMode = "default" },
                label = { Text(stringResource(R.string.voice_call_ringtone_mode_default)) },
                leadingIcon = if (viewModel.voiceCallRingtoneMode == "default") {
                    { Icon(Icons.Default.Notifications, null, Modifier.size(16.dp)) }
                } else null
            )
            // Mirrors the default chip, but writes and matches "silent".
            FilterChip(
                selected = viewModel.voiceCallRingtoneMode == "silent",
                onClick = { viewModel.voiceCallRingtoneMode = "silent" },
                label = { Text(stringResource(R.string.voice_call_ringtone_mode_silent)) },
                leadingIcon = if (viewModel.voiceCallRingtoneMode == "silent") {
                    { Icon(Icons.Default.NotificationsOff, null, Modifier.size(16.dp)) }
                } else null
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 12.dp), 
            color = Color.White.copy(alpha = 0.1f)
        )

        Text(stringResource(R.string.mute_chats_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        
        Spacer(Modifier.height(12.dp))

        // With no conversations, a dimmed hint takes the place of the whole mute list.
        if (conversationItems.isEmpty()) {
            Text(
                stringResource(R.string.no_chats_to_mute),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the first 15 conversations get rows; with 40 conversations, items 16 to 40
                // cannot be muted from this panel.
                conversationItems.take(15).forEach { item ->
                    val control = conversationControls[item.conversationId] ?: ConversationControl()
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = if (item.isGroupChat) Icons.Default.Groups else Icons.Default.Person,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                        )
                        Spacer(Modifier.width(12.dp))
                        // weight(1f) gives the text column the width left after the icon and
                        // button, so long titles ellipsize on one line instead of pushing the bell
                        // button off the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                text = item.subtitle,
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                        // Passes the inverted muteNotifications and the unchanged muteMessages, so
                        // only notification muting flips. Because control is captured in this
                        // composition, a second tap before the controls map updates would send the
                        // same flipped value again.
                        IconButton(onClick = {
                            viewModel.updateConversationControl(
                                item.conversationId,
                                item.isGroupChat,
                                !control.muteNotifications,
                                control.muteMessages
                            )
                        }) {
                            // Icon and tint follow the stored state: a crossed-out bell in the
                            // error color when muted, a plain bell in the primary color otherwise.
                            Icon(
                                imageVector = if (control.muteNotifications) Icons.Default.NotificationsOff else Icons.Default.Notifications,
                                contentDescription = null,
                                tint = if (control.muteNotifications) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
            }
        }
    }
}
