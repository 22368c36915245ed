package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.components.DetailContainer

/** Asks for the password, confirms, then deletes the account on the server. */
@Composable
fun AccountDeletionSection(viewModel: SettingsViewModel, onAccountDeleted: () -> Unit) {
    var password by remember { mutableStateOf("") }
    var confirming by remember { mutableStateOf(false) }

    DetailContainer {
        Text(stringResource(R.string.account_deletion_card_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        Text(stringResource(R.string.account_deletion_card_body), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.account_deletion_card_scope), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.account_deletion_password_label)) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        viewModel.accountDeletionError?.let { error ->
            Spacer(Modifier.height(6.dp))
            Text(
                text = if (error == "account_deletion_failed") stringResource(R.string.account_deletion_failed) else error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = { confirming = true },
            enabled = password.isNotBlank() && !viewModel.accountDeletionLoading,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.account_deletion_button))
        }
    }

    if (confirming) {
        AlertDialog(
            onDismissRequest = { confirming = false },
            title = { Text(stringResource(R.string.account_deletion_confirm_title)) },
            text = { Text(stringResource(R.string.account_deletion_confirm_body)) },
            confirmButton = {
                TextButton(onClick = {
                    confirming = false
                    viewModel.deleteCurrentAccount(password, onAccountDeleted)
                }) {
                    Text(stringResource(R.string.account_deletion_confirm_button), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirming = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
