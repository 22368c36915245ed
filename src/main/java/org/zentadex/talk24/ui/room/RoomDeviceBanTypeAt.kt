/*
 * Looks up the content type of the device ban at a given position in items, using the supplied
 * contentType function.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.domain.room.RoomDeviceBanUi

private class RoomDeviceBanTypeAt(
    private val contentType: (RoomDeviceBanUi) -> Any?,
    private val items: List<RoomDeviceBanUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
