/*
 * Immutable announcement record whose id defaults to a fresh random UUID string.
 */
package org.zentadex.talk24.model

import java.util.UUID

data class ServerAnnouncement(
    val id: String = UUID.randomUUID().toString(),
    val type: AnnouncementType,
    val rawText: String,
    val displayText: String,
    val roomJid: String? = null,
    val durationMs: Long,
)
