/*
 * Turns a per-item key lambda into an index lookup over a list.
 */
package org.zentadex.talk24.ui.entertainment

class RoomPollScreenKey(
    private val key: (item: Any?) -> Any,
    private val _items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(_items[index])
}
