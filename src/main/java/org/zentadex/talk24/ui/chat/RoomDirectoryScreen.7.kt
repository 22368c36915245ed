/*
 * Renders a scrollable Compose list of recent room visitors. A header offers clear and select
 * buttons. Each visitor row is a clickable entry plus an actions menu with a single remove item.
 * All user actions leave through the callbacks. The only state held here is whether each row's
 * menu is open, and the selectable flag from the caller gates that menu.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Recent-visitors list: a header row with two buttons, then either an empty-state
// message or one row per visitor.
@Composable
private fun RecentVisitorsList(
    list: List<RecentRoomVisitorUi>,
    emptyMessage: String,
    selectable: Boolean,
    onClearClick: () -> Unit,
    onVisitorClick: (RecentRoomVisitorUi) -> Unit,
    onOpenClick: () -> Unit,
    onVisitorAction: (RecentRoomVisitorUi) -> Unit,
) {
    // The header is the first lazy item, so it scrolls away with the rows rather than staying
    // pinned, and the 10dp spacing also separates it from the first row.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on both buttons splits the header width equally between them.
                OutlinedButton(
                    onClick = onClearClick,
                    modifier = Modifier.weight(1f),
                ) { Text("Clear") }
                // Disabled for an empty list, so onOpenClick can only fire when at least one
                // visitor is shown; Clear has no such condition.
                Button(
                    onClick = onOpenClick,
                    modifier = Modifier.weight(1f),
                    enabled = list.isNotEmpty(),
                ) { Text("Select") }
            }
        }
        // fillParentMaxSize makes this item as large as the list's viewport, so the message is
        // centred in a viewport-sized box placed after the header.
        if (list.isEmpty()) {
            item {
                Box(
                    modifier = Modifier.fillParentMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        emptyMessage,
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        } else {
            // The key ties each row's remembered menu state to its visitor, so an open menu stays
            // with the right entry when rows are removed or reordered; for example bareJid
            // bob@host, device 7, lastSeen 42 gives bob@host:7:42.
            items(
                list,
                // Same visitor may appear once per device and visit time.
                key = { v -> "${v.bareJid}:${v.deviceId}:${v.lastSeen}" },
            ) { v ->
                var menuExpanded by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ListItem(
                        modifier = Modifier.weight(1f).clickable { onVisitorClick(v) },
                        headlineContent = {
                            Text("${v.bareJid}")
                        },
                        supportingContent = {
                            Text("${v.deviceId}")
                        },
                    )
                    // The Box anchors the DropdownMenu to the Actions button, so the menu opens at
                    // that button.
                    Box {
                        // With selectable false the menu cannot be opened and onVisitorAction is
                        // unreachable, while row clicks through onVisitorClick still work.
                        TextButton(
                            onClick = { menuExpanded = true },
                            enabled = selectable,
                        ) { Text("Actions") }
                        DropdownMenu(
                            expanded = menuExpanded,
                            onDismissRequest = { menuExpanded = false },
                        ) {
                            // The menu is closed before onVisitorAction runs, so its state is
                            // reset even if the callback removes this row.
                            DropdownMenuItem(
                                text = { Text("Remove") },
                                onClick = {
                                    menuExpanded = false
                                    onVisitorAction(v)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}
