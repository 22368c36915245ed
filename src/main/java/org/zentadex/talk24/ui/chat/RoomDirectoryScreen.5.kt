/*
 * Compose pieces for room dialogs: text buttons that write false into a caller-owned
 * MutableState<Boolean> through setPanelOpen or setConfirmOpen, and a lazy affiliate list. The
 * state is hoisted, so whatever reads it sees the change on the next recomposition.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.model.RoomAffiliate

@Composable
private fun CancelButton(state: MutableState<Boolean>) {
    TextButton(onClick = { setPanelOpen(state, false) }) {
        CancelLabel()
    }
}

@Composable
private fun LeaveRoomButton(model: ChatViewModel, state: MutableState<Boolean>) {
    // destroyRoom is called first and the confirm flag is cleared afterwards, both in the same
    // click.
    TextButton(onClick = {
        model.destroyRoom()
        setConfirmOpen(state, false)
    }) {
        LeaveRoomLabel()
    }
}

@Composable
private fun CloseButton(state: MutableState<Boolean>) {
    TextButton(onClick = { setConfirmOpen(state, false) }) {
        CloseLabel()
    }
}

/** A scrollable list of [AffiliateRow]s, showing [emptyText] when [list] is empty.
 *  [canRevoke] and [onRevoke] are passed on to each row.
 */
@Composable
private fun AffiliateList(
    list: List<RoomAffiliate>,
    emptyText: String,
    canRevoke: Boolean = false,
    onRevoke: (String) -> Unit = {},
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (list.isEmpty()) {
            item {
                // fillParentMaxSize stretches the single item over the list's viewport, so the
                // empty text sits centred rather than at the top.
                Box(Modifier.fillParentMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        emptyText,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        } else {
            // Rows are keyed by jid so each row keeps its state when the list reorders; LazyColumn
            // requires unique keys, so two affiliates sharing a jid would throw.
            items(list.size, key = { list[it].jid }) { index ->
                AffiliateRow(list[index], canRevoke, onRevoke)
            }
        }
    }
}
