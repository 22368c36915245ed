/*
 * Converts an item-based content type lambda into an index-based lookup over items.
 */
package org.zentadex.talk24.ui.store

class ContentTypeAt2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
