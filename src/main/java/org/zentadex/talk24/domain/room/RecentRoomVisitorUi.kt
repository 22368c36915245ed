/*
 * Immutable value recording a visitor's identity, device, visit count and last-seen time.
 */
package org.zentadex.talk24.domain.room

data class RecentRoomVisitorUi(
    val lastSeen: Long,
    val bareJid: String,
    val nickname: String,
    val deviceId: String,
    val visits: Int
)
