/*
 * Turns a per-subscription key function into an index lookup; an index outside the list throws.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreSubscription

private class StoreItemKeyAt(
    private val key: (StoreSubscription) -> Any?,
    private val items: List<StoreSubscription>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
