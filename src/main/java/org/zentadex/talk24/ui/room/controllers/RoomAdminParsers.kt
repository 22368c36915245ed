package org.zentadex.talk24.ui.room.controllers

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi

/**
 * "jid|nick|device|lastSeenSeconds|visits": needs at least five pipe-separated, trimmed fields, and
 * any extra fields are ignored. A non-numeric time or visit count becomes 0 instead of rejecting
 * the line.
 */
internal fun parseRecentVisitorLine(line: String): RecentRoomVisitorUi? {
    val parts = line.split("|").map { it.trim() }
    if (parts.size < 5) return null
    return RecentRoomVisitorUi(
        bareJid = parts[0],
        nickname = parts[1],
        deviceId = parts[2],
        lastSeen = parts[3].toLongOrNull() ?: 0L,
        visits = parts[4].toIntOrNull() ?: 0
    )
}

/**
 * "id|device|reason|until|by|createdSeconds[|targetJid|targetNick]": needs at least six fields. A
 * non-numeric time becomes 0 rather than dropping the line.
 */
internal fun parseRoomDeviceBanLine(line: String): RoomDeviceBanUi? {
    val parts = line.split("|").map { it.trim() }
    if (parts.size < 6) return null
    return RoomDeviceBanUi(
        deviceId = parts[1],
        reason = parts[2],
        actor = parts[4],
        createdAt = parts[5].toLongOrNull() ?: 0L,
        targetJid = parts.getOrElse(6) { "" },
        targetNick = parts.getOrElse(7) { "" }
    )
}
