/*
 * Turns a per-room key function into a lookup by list index.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreAuditRoom

internal class StoreAuditRoomsKey(
    private val key: (StoreAuditRoom) -> Any,
    private val items: List<StoreAuditRoom>,
) : Function1<Int, Any> {
    /**
     * The key depends only on the room stored at that index.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
