/*
 * Gives device-ban list items no content type by always returning null.
 */
package org.zentadex.talk24.ui.room

import org.zentadex.talk24.domain.room.RoomDeviceBanUi

private val RoomDeviceBanContentType: (RoomDeviceBanUi) -> Any? = { null }
