/*
 * Shows two chat-room management dialogs. The participant dialog turns the string action reported
 * by ParticipantManagementDialog into a ChatViewModel call, picking grant or revoke from the
 * participant's current role or affiliation. The clear-history dialog asks for confirmation before
 * the caller's onConfirm runs.
 */
package org.zentadex.talk24.ui.chat.dialogs

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.chat.ChatViewModel

@Composable
internal fun ChatParticipantManagementDialog(
    participant: RoomParticipant?,
    roomDirectory: RoomDirectory,
    viewModel: ChatViewModel,
    onDismiss: () -> Unit,
) {
    // A null participant renders nothing, so the caller can pass its current selection unchanged.
    participant ?: return

    // This is an exact string match, so an "admin" or "member" user gets canManage false.
    val currentUserIsOwner = roomDirectory.currentUserAffiliation == "owner"
    val primaryOwnerJid = roomDirectory.primaryOwnerJid

    // Each action closes the dialog before calling the view model. Member, owner, admin and ban
    // actions need bareJid and do nothing without one, while mute and kick use the nickname. For
    // example, "member_toggle" on a "member" revokes membership; on any other affiliation it
    // grants it.
    ParticipantManagementDialog(
        participant = participant,
        canManage = currentUserIsOwner,
        currentBareJid = primaryOwnerJid,
        onAction = { action ->
            onDismiss()
            when (action) {
                // A visitor has no voice, so the toggle unmutes them.
                "mute_toggle" -> if (participant.role == "visitor") viewModel.unmuteParticipant(participant.nickname) else viewModel.muteParticipant(participant.nickname)
                "member_toggle" -> participant.bareJid?.let { if (participant.affiliation == "member") viewModel.revokeMembership(it) else viewModel.grantMembership(it) }
                "owner_toggle" -> participant.bareJid?.let { if (participant.affiliation == "owner") viewModel.revokeOwnership(it) else viewModel.grantOwnership(it) }
                "admin_toggle" -> participant.bareJid?.let { if (participant.affiliation == "admin") viewModel.revokeAdmin(it) else viewModel.grantAdmin(it) }
                "ban" -> participant.bareJid?.let { viewModel.banParticipant(it) }
                "kick" -> viewModel.kickParticipant(participant.nickname)
            }
        },
        onDismiss = onDismiss,
    )
}

@Composable
internal fun ChatClearHistoryConfirmDialog(
    visible: Boolean,
    localOnly: Boolean,
    displayTitle: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button calls only onConfirm, so hiding the dialog afterwards relies on the
    // caller's visible flag.
    if (!visible) return

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(R.string.management_clear_history_delete))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.action_cancel))
            }
        },
        title = { Text(stringResource(R.string.management_clear_history)) },
        text = {
            Text(
                text = stringResource(
                    if (localOnly) R.string.delete_thread_confirmation_body else R.string.delete_thread_server_confirmation_body,
                    displayTitle,
                ),
            )
        },
    )
}
