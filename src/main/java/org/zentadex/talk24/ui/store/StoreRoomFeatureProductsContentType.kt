/*
 * Turns a per-product content-type function into a lookup by index over the room-feature product
 * list.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal class StoreRoomFeatureProductsContentType(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
