/*
 * Turns a per-item content-type lambda into an index lookup over a fixed item list.
 */
package org.zentadex.talk24.ui.entertainment

class RoomPollResultsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val _items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(_items[index])
}
