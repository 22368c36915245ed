/*
 * Generic index-based key lookup: the key comes from items[index].
 */
package org.zentadex.talk24.ui.store

internal class StoreItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
