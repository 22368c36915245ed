/*
 * Turns a per-product key function into a lookup by list index over the email products.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal class StoreEmailProductsKey(
    private val key: (StoreProduct) -> Any,
    private val items: List<StoreProduct>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
