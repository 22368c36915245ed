/*
 * Turns a per-visitor key function into an index-based one by looking up items at that index; an
 * out-of-range index throws.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

internal class RecentVisitorsItemsDefault2(
    private val key: Function1<RecentRoomVisitorUi, Any>,
    private val items: List<RecentRoomVisitorUi>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items.get(index))
}
