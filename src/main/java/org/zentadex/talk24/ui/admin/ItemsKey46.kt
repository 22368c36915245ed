package org.zentadex.talk24.ui.admin

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemsKey46(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Two items with the same key break the lazy list, which needs unique keys.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
