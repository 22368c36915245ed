/*
 * Holds a room name, service and command host, valid only when none is blank.
 */
package org.zentadex.talk24.ui.room.controllers

data class RoomCommandTarget(
    val room: String,
    val service: String,
    val commandHost: String
) {
    val isValid: Boolean
        get() = room.isNotBlank() && service.isNotBlank() && commandHost.isNotBlank()
}
