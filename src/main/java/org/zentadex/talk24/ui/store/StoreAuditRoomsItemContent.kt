/*
 * Composable row builder that draws the room at a list index as an AuditRoomCard.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zentadex.talk24.model.StoreAuditRoom

internal class StoreAuditRoomsItemContent(
    private val items: List<StoreAuditRoom>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val room = items[index]
        AuditRoomCard(room)
    }
}
