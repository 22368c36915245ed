/*
 * Chat-screen dialogs and sheets built with Compose Material 3, each driven only by the callbacks
 * its caller passes in. The voice recording dialog and the attachment sheet pass the user's choice
 * straight to those callbacks. The participant dialog reads a RoomParticipant's affiliation and
 * role to choose its labels, and reports each button as a fixed action string through onAction.
 * None of these composables keeps state of its own, so the caller decides when each one is shown
 * and removes it from composition to hide it.
 */
package org.zentadex.talk24.ui.chat.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.components.AvatarImage
import org.zentadex.talk24.util.toUsername

/**
 * Stop and cancel go straight to the caller's callbacks. The dialog stays on screen until the
 * caller stops composing it, so both callbacks are expected to hide it as well as end the
 * recording.
 */
@Composable
fun VoiceRecordingDialog(
    onStop: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        // Recording must be stopped or cancelled explicitly
        onDismissRequest = {},
        confirmButton = {
            Button(onClick = onStop) { Text(stringResource(R.string.stop_recording)) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel_recording)) }
        },
        title = { Text(stringResource(R.string.stop_recording_title)) },
        text = {},
    )
}

/**
 * Each row runs its own action and then onDismiss, so picking any option also closes the sheet.
 * The action runs first, so the caller receives the choice before the dismiss callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentSheet(
    onDismiss: () -> Unit,
    onPickImages: () -> Unit,
    onPickFiles: () -> Unit,
    onPickAudio: () -> Unit,
    onOpenCamera: () -> Unit,
    onRecordVideo: () -> Unit,
    onRecordVoice: () -> Unit,
) {
    // A swipe down or a tap outside the sheet calls onDismiss without any action, which is how the
    // user backs out without choosing.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The 32dp bottom padding keeps the last row clear of the sheet's bottom edge.
        Column(modifier = Modifier.padding(bottom = 32.dp)) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.open_camera)) },
                modifier = Modifier.clickable { onOpenCamera(); onDismiss() },
                leadingContent = { Icon(Icons.Default.CameraAlt, null) },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.record_video)) },
                modifier = Modifier.clickable { onRecordVideo(); onDismiss() },
                leadingContent = { Icon(Icons.Default.Videocam, null) },
            )
            // The divider separates the two capture rows (camera and video) from the rows below
            // (image, file and audio pickers, and voice recording).
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            ListItem(
                headlineContent = { Text(stringResource(R.string.pick_image)) },
                modifier = Modifier.clickable { onPickImages(); onDismiss() },
                leadingContent = { Icon(Icons.Default.Image, null) },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.pick_file)) },
                modifier = Modifier.clickable { onPickFiles(); onDismiss() },
                leadingContent = { Icon(Icons.Default.Description, null) },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.send_audio_file)) },
                modifier = Modifier.clickable { onPickAudio(); onDismiss() },
                leadingContent = { Icon(Icons.Default.MusicNote, null) },
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.record_voice_message)) },
                modifier = Modifier.clickable { onRecordVoice(); onDismiss() },
                leadingContent = { Icon(Icons.Default.Mic, null) },
            )
        }
    }
}

/**
 * Every management button calls onAction with one fixed string: "admin_toggle", "owner_toggle",
 * "member_toggle", "kick", "ban" or "mute_toggle". The dialog does not close itself after an
 * action. Only the Cancel button and an outside dismiss call onDismiss. Each toggle's label shows
 * grant or revoke from the participant's current state, but the string sent is the same either
 * way, so the receiver must work out the direction itself.
 */
@Composable
fun ParticipantManagementDialog(
    participant: RoomParticipant,
    canManageAdmins: Boolean,
    currentUserJid: String?,
    onAction: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The only dialog button is Cancel, and it just dismisses.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No avatar data is passed here, only the nickname.
                AvatarImage(avatarBase64 = null, name = participant.nickname, size = 40.dp)
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(participant.nickname, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // A participant with no bareJid shows an empty second line instead of a
                    // username.
                    Text(
                        participant.bareJid?.toUsername() ?: "",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.room_admin_tools_title), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                
                // The admin and owner toggles appear only when canManageAdmins is true.
                // Membership, kick, ban and mute are shown in every case.
                if (canManageAdmins) {
                    // Only the exact affiliation "admin" gives the revoke label. An "owner" or
                    // "member" participant sees grant admin.
                    ManagementButton(
                        label = stringResource(if (participant.affiliation == "admin") R.string.revoke_admin_button else R.string.grant_admin_button),
                        icon = Icons.Default.Shield,
                        onClick = { onAction("admin_toggle") }
                    )

                    // Plain string equality hides the owner toggle for the current user's own
                    // entry. If both bareJid and currentUserJid are null they are equal, so the
                    // toggle is hidden then too.
                    if (participant.bareJid != currentUserJid) {
                        ManagementButton(
                            label = stringResource(if (participant.affiliation == "owner") R.string.revoke_owner_button else R.string.grant_owner_button),
                            icon = Icons.Default.Stars,
                            onClick = { onAction("owner_toggle") }
                        )
                    }
                }

                // The revoke label shows only for affiliation "member". For example, an "admin"
                // participant sees grant membership here.
                ManagementButton(
                    label = stringResource(if (participant.affiliation == "member") R.string.revoke_membership_button else R.string.grant_membership_button),
                    icon = Icons.Default.Verified,
                    onClick = { onAction("member_toggle") }
                )
                
                HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                // This heading uses a fixed red rather than a theme color, so it stays red in
                // every theme.
                Text(stringResource(R.string.moderation_reason), color = Color.Red, style = MaterialTheme.typography.labelLarge)
                
                // Both buttons take weight 1f, so kick and ban split the row width evenly.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Kick uses the theme's error container colors, while ban below uses fixed red
                    // and white, so ban stands out as the stronger action.
                    Button(
                        onClick = { onAction("kick") },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)
                    ) { Text(stringResource(R.string.kick_button)) }
                    
                    Button(
                        onClick = { onAction("ban") },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.White)
                    ) { Text(stringResource(R.string.ban_button)) }
                }
                
                // Role "visitor" gives the unmute label with the volume-up icon. Any other role,
                // null included, gives mute with volume-off. The same "mute_toggle" string is sent
                // either way.
                ManagementButton(
                    label = stringResource(if (participant.role == "visitor") R.string.unmute_button else R.string.mute_button),
                    icon = if (participant.role == "visitor") Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff,
                    onClick = { onAction("mute_toggle") }
                )
            }
        }
    )
}

/**
 * Full-width outlined button with an 18dp icon and an 8dp gap before the label. The icon has no
 * content description, so the label text alone carries the meaning.
 */
@Composable
private fun ManagementButton(label: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
