/*
 * Shows the owner's role list from AdminRolesViewModel and edits entries in a dialog. One
 * remembered MutableState decides whether the dialog is open: null keeps it closed, and the add
 * button fills it with a blank entry. The same state is handed to the row content, and cancel,
 * dismiss and save set it back to null. The editor keeps its own copies of jid, role and
 * permissions and hands them to viewModel.save only on saving, so abandoning the dialog leaves the
 * list untouched.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R

private val roleSingletons = `ComposableSingletons$AdminRolesPanelKt`

/** The permission keys an owner can grant with a role (labels as in AdHocForm's options). */
private val grantablePermissions = listOf(
    "manage_text_policy", "manage_levels", "manage_products", "manage_wallets", "manage_crypto_recharge",
    "recharge_coins", "view_billing", "send_ads", "view_text_policy_audit", "manage_recharge_agencies",
)

/** Owner tab: the platform roles the server holds, with an editor to grant, change or revoke them. */
@Composable
fun AdminRolesPanel(viewModel: AdminRolesViewModel) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Plain remember keeps the open editor across recompositions but not across a configuration
    // change, which closes it.
    val editorState = remember { mutableStateOf<PlatformAdminPermission?>(null) }
    val itemContent = AdminRolesItemContent(state.permissions, viewModel, editorState)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(stringResource(R.string.platform_roles_title), style = MaterialTheme.typography.titleLarge)
        }
        item(content = roleSingletons.rolesDescriptionItem)
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An empty jid and role open the editor in add mode and keep its Save button
                // disabled until both are filled; this button itself is disabled while the list
                // loads.
                Button(
                    onClick = { editorState.value = PlatformAdminPermission("", "", emptySet(), 0L) },
                    enabled = !state.isLoading,
                    content = roleSingletons.addRoleButtonContent
                )
                IconButton(onClick = { viewModel.refresh() }, content = roleSingletons.retryIcon)
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            state.successMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        }
        // The empty notice waits for loading to finish, so it does not flash before the first
        // result arrives.
        if (!state.isLoading && state.permissions.isEmpty()) {
            item(content = roleSingletons.noRolesItem)
        }
        items(state.permissions.size) { index -> itemContent(this, index) }
    }

    // The dialog sits outside the LazyColumn, so it shows over the list however far the list is
    // scrolled.
    editorState.value?.let { entry -> AdminRoleEditor(entry, editorState, viewModel) }
}

/** One granted role: the account, its role and permissions; tap to edit. */
@Composable
fun AdminRoleCard(entry: PlatformAdminPermission, onEdit: () -> Unit, onDelete: () -> Unit) {
    // The whole card opens the editor, but the delete icon takes its own clicks, so deleting does
    // not also open the editor.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(entry.jid, fontWeight = FontWeight.Bold)
                Text(entry.role, color = MaterialTheme.colorScheme.primary)
                if (entry.permissions.isNotEmpty()) {
                    // Sorting gives the permissions a stable alphabetical order, whatever order
                    // the set iterates in.
                    Text(entry.permissions.sorted().joinToString(", "), style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = onDelete, content = roleSingletons.removeIcon)
        }
    }
}

@Composable
private fun AdminRoleEditor(
    entry: PlatformAdminPermission,
    editorState: MutableState<PlatformAdminPermission?>,
    viewModel: AdminRolesViewModel,
) {
    // Keyed on entry, these reset whenever a different entry opens the editor; otherwise they keep
    // the user's edits across recompositions.
    var jid by remember(entry) { mutableStateOf(entry.jid) }
    var role by remember(entry) { mutableStateOf(entry.role) }
    var permissions by remember(entry) { mutableStateOf(entry.permissions) }
    // Save is enabled only when jid and role both have non-blank text. It trims the role but
    // passes the jid as typed, and it closes the dialog at once, before the save finishes.
    AlertDialog(
        onDismissRequest = { editorState.value = null },
        title = roleSingletons.editorTitleText,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(value = jid, onValueChange = { jid = it }, label = roleSingletons.jidLabel, singleLine = true)
                OutlinedTextField(value = role, onValueChange = { role = it }, label = roleSingletons.roleLabel, singleLine = true)
                Text(stringResource(R.string.platform_role_permissions_title), fontWeight = FontWeight.SemiBold)
                // Only the listed keys get checkboxes; any other permission the entry already
                // holds stays in the set untouched and is saved with it.
                grantablePermissions.forEach { permission ->
                    val toggle = { on: Boolean -> permissions = if (on) permissions + permission else permissions - permission }
                    // Tapping the row flips the current value, so the label works like the
                    // checkbox itself.
                    Row(
                        modifier = Modifier.fillMaxWidth().clickable { toggle(permission !in permissions) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each toggle builds a new set and reassigns the state, which makes the
                        // checkbox recompose; adding a key that is present, or removing one that
                        // is absent, leaves the set as it was.
                        Checkbox(checked = permission in permissions, onCheckedChange = toggle)
                        Text(permission)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    viewModel.save(jid, role.trim(), permissions)
                    editorState.value = null
                },
                enabled = jid.isNotBlank() && role.isNotBlank(),
                content = roleSingletons.saveButtonText
            )
        },
        dismissButton = {
            TextButton(onClick = { editorState.value = null }, content = roleSingletons.cancelButtonText)
        }
    )
}
