/*
 * Wraps a content-type lambda so it can be called with an item index.
 */
package org.zentadex.talk24.ui.roster.tabs

private class RoomItemContentType2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
