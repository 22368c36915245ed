/*
 * Turns a per-ban key function into a lookup by position, keying the ban at each index of items.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.domain.room.RoomDeviceBanUi

private class RoomDeviceBanKeyAt(
    private val key: (RoomDeviceBanUi) -> Any,
    private val items: List<RoomDeviceBanUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
