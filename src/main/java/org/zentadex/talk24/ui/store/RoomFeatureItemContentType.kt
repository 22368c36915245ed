/*
 * Adapts a per-product content-type function to list indexes; out-of-range indexes throw.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal fun RoomFeatureItemContentType(
    contentType: (StoreProduct) -> Any?,
    items: List<StoreProduct>
): ((Int) -> Any?) = { index ->
    contentType(items[index])
}
