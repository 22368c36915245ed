/*
 * Converts an item-based key lambda into an index-based lookup over items.
 */
package org.zentadex.talk24.ui.store

class ItemKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
