/*
 * Turns a per-item key lambda into a lookup by list index.
 */
package org.zentadex.talk24.ui.roster.tabs

private class RoomItemKey1(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
