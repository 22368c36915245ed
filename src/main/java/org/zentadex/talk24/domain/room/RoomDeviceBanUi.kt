/*
 * Immutable value recording a device ban: target, actor, reason and creation time.
 */
package org.zentadex.talk24.domain.room

data class RoomDeviceBanUi(
    val createdAt: Long,
    val deviceId: String,
    val targetJid: String,
    val targetNick: String,
    val actor: String,
    val reason: String
)
