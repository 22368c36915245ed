/*
 * Holds one audit record parsed from a colon-separated server entry.
 */
package org.zentadex.talk24.ui.room

data class RoomAuditEvent(
    val createdAt: Long,
    val event: String,
    val actor: String,
    val target: String,
    val beforeValue: String,
    val afterValue: String,
    val reason: String
)
