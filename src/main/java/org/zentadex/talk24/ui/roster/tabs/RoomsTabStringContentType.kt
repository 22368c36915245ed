/*
 * Wraps a per-JID content-type function as an index lookup, so each index must lie within items.
 */
package org.zentadex.talk24.ui.roster.tabs

class RoomsTabStringContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
