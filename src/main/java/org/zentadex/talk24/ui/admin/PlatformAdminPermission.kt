package org.zentadex.talk24.ui.admin

/**
 * Records a role and a permission set for one jid, with the time it was updated.
 */
data class PlatformAdminPermission(
    val jid: String,
    val role: String,
    val permissions: Set<String>,
    val updatedAt: Long
)
