/*
 * Wraps a key lambda so it is called with an item index.
 */
package org.zentadex.talk24.ui.roster.tabs

private class RoomItemKey2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
