/*
 * Turns a per-product content-type function into a lookup by list index over the email products.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal class StoreEmailProductsContentType(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>,
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
