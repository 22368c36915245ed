package org.zentadex.talk24.ui.roster.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * Shows who is in a room: [title] names the room, [occupants] are the nicknames. A spinner shows
 * while the occupants are fetched.
 */
@Composable
fun WhoIsInRoomDialog(
    title: String,
    occupants: List<String>,
    isLoading: Boolean,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            when {
                isLoading -> Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                occupants.isEmpty() -> Text(stringResource(R.string.no_occupants_discovered))
                else -> LazyColumn {
                    val itemContent = WhoIsInRoomItemContent(occupants)
                    items(occupants.size) { index -> itemContent(this, index) }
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
