/*
 * Adapts a per-product content-type function to list indexes; an index outside items throws.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal fun AdItemContentType(
    contentType: (StoreProduct) -> Any?,
    items: List<StoreProduct>
): ((Int) -> Any?) = { index ->
    contentType(items[index])
}
