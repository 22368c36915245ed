package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.File
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.mix.manage.ManageGeneralTab

/**
 * The owner's management of a channel: tab 0 edits the profile (ManageGeneralTab), tab 1 lists
 * the members and sets admins and bans, and hands the channel to another owner after a
 * confirmation.
 */
@Composable
fun MixChannelManageScreen(
    item: MixChannelItem,
    members: List<MixChannelMember>,
    membersLoading: Boolean,
    uploadFile: suspend (File) -> String,
    onLoadMembers: () -> Unit,
    onSetAdmin: (String, List<String>, Boolean) -> Unit,
    onSetBan: (String, Boolean) -> Unit,
    onTransferOwner: (String) -> Unit,
    onSave: (String, String, String, String, String) -> Unit
) {
    var tab by rememberSaveable { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = tab) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text(stringResource(R.string.mix_channels_manage_channel)) })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text(stringResource(R.string.mix_channel_members)) })
        }
        Column(Modifier.padding(16.dp)) {
            if (tab == 0) {
                ManageGeneralTab(channel = item, uploadFile = uploadFile, onSave = onSave)
            } else {
                LaunchedEffect(item.jid) { onLoadMembers() }
                MixChannelMembersTab(members, membersLoading, onSetAdmin, onSetBan, onTransferOwner)
            }
        }
    }
}

@Composable
private fun MixChannelMembersTab(
    members: List<MixChannelMember>,
    membersLoading: Boolean,
    onSetAdmin: (String, List<String>, Boolean) -> Unit,
    onSetBan: (String, Boolean) -> Unit,
    onTransferOwner: (String) -> Unit
) {
    var adminTarget by rememberSaveable { mutableStateOf("") }
    var permissions by rememberSaveable { mutableStateOf(listOf("text", "media")) }
    var banTarget by rememberSaveable { mutableStateOf("") }
    var ownerTarget by rememberSaveable { mutableStateOf("") }
    var confirmTransfer by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (membersLoading) CircularProgressIndicator()
        members.forEach { member ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(member.userJid, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                Text(
                    listOf(member.role, member.permissions).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        HorizontalDivider()
        OutlinedTextField(
            value = adminTarget,
            onValueChange = { adminTarget = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mix_channel_admin_target)) },
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(
                "text" to R.string.mix_channel_perm_text,
                "media" to R.string.mix_channel_perm_media,
                "ban" to R.string.mix_channel_perm_ban
            ).forEach { (permission, label) ->
                FilterChip(
                    selected = permission in permissions,
                    onClick = { permissions = if (permission in permissions) permissions - permission else permissions + permission },
                    label = { Text(stringResource(label)) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onSetAdmin(adminTarget, permissions, true) }, enabled = adminTarget.isNotBlank()) {
                Text(stringResource(R.string.mix_channel_admin_save))
            }
            OutlinedButton(onClick = { onSetAdmin(adminTarget, permissions, false) }, enabled = adminTarget.isNotBlank()) {
                Text(stringResource(R.string.mix_channel_admin_remove))
            }
        }
        HorizontalDivider()
        OutlinedTextField(
            value = banTarget,
            onValueChange = { banTarget = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mix_channel_ban_target)) },
            singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { onSetBan(banTarget, true) }, enabled = banTarget.isNotBlank()) {
                Text(stringResource(R.string.mix_channel_ban))
            }
            OutlinedButton(onClick = { onSetBan(banTarget, false) }, enabled = banTarget.isNotBlank()) {
                Text(stringResource(R.string.mix_channel_unban))
            }
        }
        HorizontalDivider()
        OutlinedTextField(
            value = ownerTarget,
            onValueChange = { ownerTarget = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.mix_channel_transfer_target)) },
            singleLine = true
        )
        Button(onClick = { confirmTransfer = true }, enabled = ownerTarget.isNotBlank()) {
            Text(stringResource(R.string.mix_channel_transfer_owner))
        }
    }
    if (confirmTransfer) {
        AlertDialog(
            onDismissRequest = { confirmTransfer = false },
            title = { Text(stringResource(R.string.mix_channel_transfer_confirm_title)) },
            text = { Text(stringResource(R.string.mix_channel_transfer_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirmTransfer = false
                    onTransferOwner(ownerTarget)
                }) { Text(stringResource(R.string.mix_channel_transfer_confirm_button)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmTransfer = false }) { Text(stringResource(R.string.mix_common_cancel)) }
            }
        )
    }
}
