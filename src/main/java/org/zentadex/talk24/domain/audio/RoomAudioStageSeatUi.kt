/*
 * Immutable value describing one stage seat, its occupant, and its request and approval times.
 */
package org.zentadex.talk24.domain.audio

data class RoomAudioStageSeatUi(
    val index: Int,
    val role: String,
    val status: String,
    val occupant: String,
    val nickname: String,
    val requestedAt: Long,
    val approvedAt: Long
)
