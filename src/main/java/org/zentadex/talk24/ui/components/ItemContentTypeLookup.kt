package org.zentadex.talk24.ui.components

/**
 * A content-type bridge that maps a list index to the content type of the item at that index.
 *
 * @param contentType the function extracting a content type from a list item.
 * @param items the underlying list collection.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * This works like ItemKeyLookup: an index out of range throws before contentType is ever
     * called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
