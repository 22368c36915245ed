/*
 * Wraps a per-JID key function as an index lookup, so each index must lie within items.
 */
package org.zentadex.talk24.ui.roster.tabs

class RoomsTabStringKey(
    private val key: (String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
