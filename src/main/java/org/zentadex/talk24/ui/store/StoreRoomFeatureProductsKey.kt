package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

/**
 * Turns a per-product key function into a lookup by index over the room-feature product list.
 */
internal class StoreRoomFeatureProductsKey(
    private val key: (StoreProduct) -> Any,
    private val items: List<StoreProduct>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
