/*
 * Returns null for every visitor and ignores the visitor's fields.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi

internal object RecentVisitorsItemsDefault1 : Function1<RecentRoomVisitorUi, Void?> {
    override fun invoke(it: RecentRoomVisitorUi): Void? = (null)
}
