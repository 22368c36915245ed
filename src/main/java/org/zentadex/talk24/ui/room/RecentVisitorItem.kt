/*
 * Renders one recent room visitor as a rounded, translucent card, and hands the visitor, the
 * invite and ban callbacks and the menu state to RecentVisitorRowContent.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

private class RecentVisitorItem(
    private val items: List<RecentRoomVisitorUi>,
    private val onInvite: (RecentRoomVisitorUi) -> Unit,
    private val canBanDevice: Boolean,
    private val onBanDevice: (RecentRoomVisitorUi) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Looks up the visitor by the index the lazy list supplies, so the index must lie within
        // items.
        val ui = items[index]
        // The menu starts collapsed and resets to collapsed whenever the visitor's bareJid,
        // deviceId or lastSeen changes, even if the item stays at the same index.
        val isExpanded = remember(ui.bareJid, ui.deviceId, ui.lastSeen) { mutableStateOf(false) }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.4f),
            border = BorderStroke(0.5.dp, Color.White.copy(alpha = 0.1f)),
        ) {
            // Passes the state holder itself rather than its value, so the row content can open
            // and close the menu.
            RecentVisitorRowContent(
                visitor = ui,
                showMenu = isExpanded,
                onInvite = onInvite,
                canBanDevice = canBanDevice,
                onBanDevice = onBanDevice,
            )
        }
    }
}
