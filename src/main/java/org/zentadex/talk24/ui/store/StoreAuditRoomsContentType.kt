/*
 * Turns a per-room content-type function into a lookup by list index.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreAuditRoom

internal class StoreAuditRoomsContentType(
    private val contentType: (StoreAuditRoom) -> Any?,
    private val items: List<StoreAuditRoom>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
