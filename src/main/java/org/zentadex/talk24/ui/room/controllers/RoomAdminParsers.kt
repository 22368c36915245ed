package org.zentadex.talk24.ui.room.controllers

import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi

/**
 * Needs at least five pipe-separated, trimmed fields, and any extra fields are ignored. A
 * non-numeric id or visit count becomes 0 instead of rejecting the line.
 */
internal fun parseRecentVisitorLine(line: String): RecentRoomVisitorUi? {
    val parts = line.split("|").map { it.trim() }
    if (parts.size < 5) return null
    return RecentRoomVisitorUi(
        userId = parts[0].toLongOrNull() ?: 0L,
        nick = parts[1],
        visitedAt = parts[2],
        lastSeenAt = parts[3],
        visitsBucket7d = parts[4].toIntOrNull() ?: 0
    )
}

/**
 * Needs at least six fields. A non-numeric id becomes 0 rather than dropping the line.
 */
internal fun parseRoomDeviceBanLine(line: String): RoomDeviceBanUi? {
    val parts = line.split("|").map { it.trim() }
    if (parts.size < 6) return null
    return RoomDeviceBanUi(
        id = parts[0].toLongOrNull() ?: 0L,
        deviceFingerprintHash = parts[1],
        reason = parts[2],
        bannedUntil = parts[3],
        bannedBy = parts[4],
        createdAt = parts[5]
    )
}
