/*
 * Wraps a per-room key function as an index lookup, so each index must lie within items.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom

class RoomsTabDiscoveredKey(
    private val key: (DiscoveredRoom) -> Any,
    private val items: List<DiscoveredRoom>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
