/*
 * Generic adapter from a per-item key function to a lookup by list index.
 */
package org.zentadex.talk24.ui.store

internal class StoreOtherItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
