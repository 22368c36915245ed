@file:JvmName("RoomCommandTargetKt")

package org.zentadex.talk24.ui.room.controllers

fun resolveRoomCommandTarget(roomJid: String): RoomCommandTarget {
    val room = roomJid.substringBefore("@").trim()
    val service = roomJid.substringAfter("@", "").trim()
    // Commands go to the parent host of the MUC service; fall back to the service itself.
    val commandHost = service.removePrefix("conference.").ifBlank { service }
    return RoomCommandTarget(
        room = room,
        service = service,
        commandHost = commandHost
    )
}
