package org.zentadex.talk24.ui.admin

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemsKey50(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
