/*
 * Shows a recent visitor's visit count as bare text inside a row.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

@Composable
private fun RowScope.RecentVisitorBadge(visitor: RecentRoomVisitorUi) {
    // The template prints the count as it stands, so 3 visits renders "3".
    Text(text = "${visitor.visits}")
}
