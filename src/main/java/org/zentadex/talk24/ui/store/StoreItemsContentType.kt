/*
 * Generic form of the index-based content-type lookup, for any item type.
 */
package org.zentadex.talk24.ui.store

internal class StoreItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
