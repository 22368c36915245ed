/*
 * Shows a dialog for picking an XMPP presence mode and an optional status message, and reports
 * them only when the user confirms. StatusEditDialog keeps the chosen mode and typed text in local
 * Compose state seeded from its arguments, and draws each mode through ModeItem, which only reads
 * its arguments and calls back on tap. Cancel and outside dismissal both go to onDismiss without
 * passing the edited values.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.R

@Composable
fun StatusEditDialog(
    mode: Presence.Mode?,
    status: String?,
    onDismiss: () -> Unit,
    onConfirm: (Presence.Mode?, String?) -> Unit
) {
    // Seeded only on first composition because remember has no keys, so if mode or status change
    // while the dialog is shown, the user's edits are kept. A null mode leaves every row
    // unselected until one is tapped, and confirming then passes null.
    var selectedMode by remember { mutableStateOf(mode) }
    // A null status becomes an empty field, since the text field needs a non-null string.
    var statusText by remember { mutableStateOf(status ?: "") }

    // List order sets the row order on screen. The labels come from stringResource, so this list
    // must be built inside composition.
    val modes = listOf(
        Presence.Mode.available to stringResource(R.string.mode_available),
        Presence.Mode.chat to stringResource(R.string.mode_chat),
        Presence.Mode.away to stringResource(R.string.mode_away),
        Presence.Mode.xa to stringResource(R.string.mode_xa),
        Presence.Mode.dnd to stringResource(R.string.mode_dnd)
    )

    // Confirm does not call onDismiss itself, so closing the dialog after confirming is up to
    // onConfirm. A blank message such as three spaces is sent as null, while "Busy " is sent
    // untrimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onConfirm(
                    selectedMode,
                    statusText.ifBlank { null }
                )
            }) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(stringResource(R.string.edit_status))
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = stringResource(R.string.select_presence_mode),
                    style = MaterialTheme.typography.labelMedium
                )

                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Selection is one shared value, so tapping a row highlights it and the
                    // previous row loses its highlight on recomposition. Tapping the already
                    // selected row leaves it selected.
                    modes.forEach { (modeType, modeLabel) ->
                        ModeItem(
                            mode = modeType,
                            label = modeLabel,
                            selected = selectedMode == modeType,
                            onClick = { selectedMode = modeType }
                        )
                    }
                }

                HorizontalDivider()

                OutlinedTextField(
                    value = statusText,
                    onValueChange = { statusText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.status_message)) },
                    placeholder = { Text(stringResource(R.string.status_message_hint)) }
                )
            }
        }
    )
}

@Composable
private fun ModeItem(
    mode: Presence.Mode,
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Available and chat share green, away and xa share one color, and dnd is red. The dot
    // therefore shows only three levels, and the label tells all five apart.
    val color = when (mode) {
        Presence.Mode.available, Presence.Mode.chat -> Color.Green
        Presence.Mode.away, Presence.Mode.xa -> Color(0xFFFF9800)
        Presence.Mode.dnd -> Color.Red
    }

    // Passing onClick to Surface makes the whole row the tap target. Unselected rows are
    // transparent, so they show the dialog background.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.size(12.dp).clip(CircleShape).background(color)
            )
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the label the remaining width, which pushes the check icon to the
            // right end of the row.
            Text(text = label, modifier = Modifier.weight(1f))
            if (selected) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
