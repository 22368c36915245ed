/*
 * Renders the blocked-users panel of the settings screen: a header row with a refresh button, then
 * either a placeholder message or one row per blocked ID with an unblock button. The IDs arrive
 * only through the blockedJids parameter, while both buttons call into SettingsViewModel, so
 * changes appear only once the caller recomposes with a new set.
 */
package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R
import org.zentadex.talk24.ui.settings.SettingsViewModel
import org.zentadex.talk24.ui.settings.components.DetailContainer

/**
 * Holds no state of its own, so what it shows depends only on the blockedJids argument.
 */
@Composable
fun PrivacyDetail(viewModel: SettingsViewModel, blockedJids: Set<String>) {
    DetailContainer {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.blocked_users_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            IconButton(onClick = { viewModel.refreshBlockedJids() }) {
                Icon(Icons.Default.Refresh, contentDescription = "Refresh list")
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        // An empty set shows the placeholder text instead of any rows.
        if (blockedJids.isEmpty()) {
            Text(
                text = stringResource(R.string.no_blocked_users),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
            )
        } else {
            // sorted() gives plain string order, for example "bob@x" before "carol@x", so rows
            // keep a stable order across recompositions.
            blockedJids.sorted().forEach { jid ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the ID all the width the button leaves, which keeps each
                    // unblock button at the row's end.
                    Text(text = jid, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    // The lambda captures this row's jid, so each button unblocks only its own
                    // entry.
                    TextButton(onClick = { viewModel.unblockJid(jid) }) {
                        Text(stringResource(R.string.unblock))
                    }
                }
            }
        }
    }
}
