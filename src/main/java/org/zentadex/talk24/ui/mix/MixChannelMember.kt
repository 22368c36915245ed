/*
 * Immutable record of one member's role, status and permissions, plus an update time.
 */
package org.zentadex.talk24.ui.mix

data class MixChannelMember(
    val userJid: String,
    val role: String,
    val status: String,
    val permissions: String,
    val updatedAt: Long,
)
