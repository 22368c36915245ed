/*
 * Wraps a per-room content-type function as an index lookup, so each index must lie within items.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.DiscoveredRoom

class RoomsTabDiscoveredContentType(
    private val contentType: (DiscoveredRoom) -> Any?,
    private val items: List<DiscoveredRoom>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
