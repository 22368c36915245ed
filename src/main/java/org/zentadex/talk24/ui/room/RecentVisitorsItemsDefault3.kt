/*
 * Turns a per-visitor contentType function into an index-based one by looking up items at that
 * index; the result may be null.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

internal class RecentVisitorsItemsDefault3 (
    private val contentType: Function1<RecentRoomVisitorUi, Any?>,
    private val items: List<RecentRoomVisitorUi>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
