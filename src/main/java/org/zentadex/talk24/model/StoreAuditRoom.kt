/*
 * Holds a room JID, an enabled flag and an expiresAt value.
 */
package org.zentadex.talk24.model

data class StoreAuditRoom(
    val roomJid: String,
    val enabled: Boolean,
    val expiresAt: Long,
)
