/*
 * Generic adapter from a per-item content-type function to a lookup by list index.
 */
package org.zentadex.talk24.ui.store

internal class StoreOtherItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
