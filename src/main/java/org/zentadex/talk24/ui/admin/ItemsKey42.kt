package org.zentadex.talk24.ui.admin

/**
 * Maps a list index to the key of the item at that index.
 */
class ItemsKey42(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    /**
     * Lazy list keys must be unique, so key must not repeat across items.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
