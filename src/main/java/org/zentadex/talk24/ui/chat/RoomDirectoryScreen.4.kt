/*
 * Builds the room directory's tab strip from a list of string-resource and icon pairs, and handles
 * what the user does in the visitor lists. The selected tab index lives in a shared
 * MutableIntState. The row reads it to place the indicator and style each label, and a tap on a
 * tab writes the new index back. The visitor handlers write the chosen bare JIDs and display names
 * into caller-owned state and then open a dialog. The device ban goes through ChatViewModel, and
 * closing the panel only clears its flag.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PhonelinkErase
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

// Tab strip and labels of the room directory screen, and the callbacks that pick
// visitors, select all of them, ban a visitor's device and close the panel.

@Composable
private fun RoomDirectoryLabel(
    text: String
) {
    // Labels use fixed 12dp padding with bold, centered, small type.
    Text(
        text = text,
        modifier = Modifier.padding(12.dp),
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Everything the user sees here is recomposed from the three State arguments, so this function
 * keeps no state of its own.
 */
@Composable
private fun RoomDirectoryTabs(
    showBansState: State<Boolean>,
    showVisitorsState: State<Boolean>,
    selectedTabState: MutableIntState
) {
    // The list is rebuilt on each recomposition: five fixed tabs first, then the optional tabs in
    // a fixed order.
    val tabs = mutableListOf<Pair<Int, ImageVector>>()
    tabs.add(Pair(R.string.owners_tab, Icons.Default.Stars))
    tabs.add(Pair(R.string.admins_tab, Icons.Default.AdminPanelSettings))
    tabs.add(Pair(R.string.members_tab, Icons.Default.Groups))
    tabs.add(Pair(R.string.visitors_tab, Icons.Default.Visibility))
    tabs.add(Pair(R.string.outcasts_tab, Icons.Default.Block))
    if (isBansShown(showBansState)) {
        tabs.add(Pair(R.string.room_device_bans_title, Icons.Default.PhonelinkErase))
    }
    // A tab's index depends on which optional tabs are shown. With bans hidden, the last-visitors
    // tab is at index 5; with bans shown, it is at 6.
    if (isVisitorsShown(showVisitorsState)) {
        tabs.add(Pair(R.string.room_last_visitors_title, Icons.Default.History))
    }

    ScrollableTabRow(
        selectedTabIndex = selectedTabIndex(selectedTabState),
        containerColor = Color.Transparent,
        edgePadding = 8.dp,
        indicator = { tabPositions ->
            TabRowDefaults.SecondaryIndicator(
                modifier = with(TabRowDefaults) {
                    // The stored index picks its entry in tabPositions, so it has to stay below
                    // the number of tabs built above.
                    Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex(selectedTabState)])
                },
                height = 2.dp,
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f)
            )
        },
        // No divider under the tabs
        divider = {}
    ) {
        tabs.forEachIndexed { index, pair ->
            val isSelected = selectedTabIndex(selectedTabState) == index
            // Clicking a tab stores its index in the shared state. The next recomposition then
            // moves the indicator and switches this label to primary color and black weight.
            Tab(
                selected = isSelected,
                onClick = { setSelectedTabIndex(selectedTabState, index) },
                text = {
                    Text(
                        text = stringResource(pair.first),
                        color = if (isSelected) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
                        },
                        fontWeight = if (isSelected) FontWeight.Black else FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            )
        }
    }
}

private fun selectVisitor(
    selectedAffiliations: MutableState<List<String>>,
    selectedNicknames: MutableState<String>,
    showDialog: MutableState<Boolean>,
    visitor: RecentRoomVisitorUi
) {
    // A single visitor becomes a one-element selection, so the dialog code handles it the same way
    // as a multi-selection.
    setSelectedJids(selectedAffiliations, listOf(visitor.bareJid))
    setSelectedNames(selectedNicknames, displayUserName(visitor.bareJid))
    setDialogOpen(showDialog, true)
}

/**
 * Selects every recent visitor at once and opens the same dialog as a single pick.
 */
private fun selectAllVisitors(
    recentVisitorsState: State<List<RecentRoomVisitorUi>>,
    selectedAffiliations: MutableState<List<String>>,
    selectedNicknames: MutableState<String>,
    showDialog: MutableState<Boolean>
) {
    val uniqueJids = mutableListOf<String>()
    for (visitor in recentVisitors(recentVisitorsState)) {
        uniqueJids.add(visitor.bareJid)
    }
    // distinct keeps the first occurrence of each JID in order, so visitors A, B, A become [A, B].
    val finalJids = uniqueJids.distinct()
    setSelectedJids(selectedAffiliations, finalJids)
    // Names are read back from the selection state just written and joined with ", ", which gives
    // "A, B" for the example above.
    val names = selectedJids(selectedAffiliations).joinToString(", ") { displayUserName(it) }
    setSelectedNames(selectedNicknames, names)
    setDialogOpen(showDialog, true)
}

private fun banVisitorDevice(
    model: ChatViewModel,
    visitor: RecentRoomVisitorUi
) {
    // The device id, bare JID and nickname of the visitor are all passed to the model.
    model.banRoomDevice(visitor.deviceId, visitor.bareJid, visitor.nickname)
}

private fun dismissPanel(showPanel: MutableState<Boolean>) {
    // Only the panel flag changes; the selection and dialog state are left untouched.
    setPanelOpen(showPanel, false)
}
