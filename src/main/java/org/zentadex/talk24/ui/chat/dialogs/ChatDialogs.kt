/*
 * Builds two Material3 chat dialogs: one shown during a voice recording and one for managing a
 * room participant. Neither dialog keeps any state of its own, so the caller decides when each is
 * shown and hidden. The participant dialog reads the participant's affiliation and role strings to
 * pick button labels and icons. It reports every tap as a fixed action string through onAction,
 * and the private ManagementButton gives each toggle the same full-width outlined look.
 */
package org.zentadex.talk24.ui.chat.dialogs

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
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
 * The dismiss request is an empty lambda, so tapping outside the dialog or pressing back does
 * nothing. The caller must hide the dialog when onStop or onCancel fires, because the dialog
 * cannot close itself.
 */
@Composable
fun VoiceRecordingDialog(
    onStop: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { /* Не закривати випадково */ },
        title = { Text("Recording...") },
        text = { Text("Speak now. Tap Stop when you're finished.") },
        confirmButton = { Button(onClick = onStop) { Text("Stop") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } }
    )
}

/**
 * onAction receives exactly one of "admin_toggle", "owner_toggle", "member_toggle", "kick", "ban"
 * or "mute_toggle". The dialog does not call onDismiss after an action, so it stays open unless
 * the caller closes it.
 */
@Composable
fun ParticipantManagementDialog(
    participant: RoomParticipant,
    canManage: Boolean,
    currentBareJid: String?,
    onAction: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No image bytes are passed, so AvatarImage gets only the nickname to work from.
                AvatarImage(bytes = null, name = participant.nickname, size = 40.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(text = participant.nickname, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    // A null bareJid shows an empty line instead of a username.
                    Text(
                        text = participant.bareJid?.toUsername() ?: "",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                }
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = stringResource(R.string.room_admin_tools_title), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                if (canManage) {
                    // Only the exact string "admin" switches the label to revoke. An owner
                    // therefore sees the grant-admin label.
                    val adminText = if (participant.affiliation == "admin") stringResource(R.string.revoke_admin_button) else stringResource(R.string.grant_admin_button)
                    ManagementButton(text = adminText, icon = Icons.Default.Shield) { onAction("admin_toggle") }
                    // Both values are nullable. When both are null they compare equal, so the
                    // owner toggle is hidden, just as it is when the participant is the current
                    // user.
                    if (participant.bareJid != currentBareJid) {
                        val ownerText = if (participant.affiliation == "owner") stringResource(R.string.revoke_owner_button) else stringResource(R.string.grant_owner_button)
                        ManagementButton(text = ownerText, icon = Icons.Default.Stars) { onAction("owner_toggle") }
                    }
                }
                // The membership toggle sits outside the canManage check, so it appears for every
                // viewer of this dialog. Only "member" shows the revoke label; owners and admins
                // see grant.
                val membershipText = if (participant.affiliation == "member") stringResource(R.string.revoke_membership_button) else stringResource(R.string.grant_membership_button)
                ManagementButton(text = membershipText, icon = Icons.Default.Verified) { onAction("member_toggle") }
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Text(text = stringResource(R.string.moderation_reason), style = MaterialTheme.typography.labelLarge, color = Color.Red)
                // Kick and ban each take weight 1f, so they split the row width equally whatever
                // their label lengths.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(onClick = { onAction("kick") }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.errorContainer, contentColor = MaterialTheme.colorScheme.onErrorContainer)) { Text(stringResource(R.string.kick_button)) }
                    Button(onClick = { onAction("ban") }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.White)) { Text(stringResource(R.string.ban_button)) }
                }
                // A role of "visitor" is treated as muted, giving the unmute label and the
                // volume-up icon. Any other role, null included, shows mute with the volume-off
                // icon.
                val muteText = if (participant.role == "visitor") stringResource(R.string.unmute_button) else stringResource(R.string.mute_button)
                val muteIcon = if (participant.role == "visitor") Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff
                ManagementButton(text = muteText, icon = muteIcon) { onAction("mute_toggle") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}

/**
 * The same caller-supplied onClick is passed straight to the button, so each row sends only its
 * own action string.
 */
@Composable
private fun ManagementButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
        // The icon is decorative with a null contentDescription, so screen readers announce only
        // the text label.
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text = text, style = MaterialTheme.typography.bodyMedium)
    }
}
