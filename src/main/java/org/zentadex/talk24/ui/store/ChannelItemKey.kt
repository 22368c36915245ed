/*
 * Adapts a per-product key function to list indexes over items.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

internal fun ChannelItemKey(
    key: (StoreProduct) -> Any,
    items: List<StoreProduct>
): ((Int) -> Any) = { index ->
    key(items[index])
}
