package org.zentadex.talk24.ui.admin

/**
 * Maps a list index to the content type of the item at that index.
 */
class ItemsContentType51(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
