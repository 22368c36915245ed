package org.zentadex.talk24.ui.roster.dialogs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.jxmpp.jid.Jid
import org.zentadex.talk24.R

/**
 * Lists the pending presence subscription requests, each with accept and reject. The dialog
 * stays open while the list shrinks; it closes only through [onDismiss].
 */
@Composable
fun ContactRequestsDialog(
    requests: List<Jid>,
    onAccept: (Jid) -> Unit,
    onReject: (Jid) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.contact_requests_title)) },
        text = {
            LazyColumn {
                items(requests, key = { it.toString() }) { jid ->
                    ListItem(
                        headlineContent = { Text(jid.toString()) },
                        supportingContent = {
                            Row {
                                TextButton(onClick = { onAccept(jid) }) {
                                    Text(stringResource(R.string.accept_button))
                                }
                                TextButton(onClick = { onReject(jid) }) {
                                    Text(stringResource(R.string.reject_button))
                                }
                            }
                        }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.close_button))
            }
        }
    )
}
