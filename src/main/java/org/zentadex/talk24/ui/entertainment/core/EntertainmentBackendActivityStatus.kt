/*
 * Holds one activity's backend status; the manage and play flags are read from the string
 * attributes map on each access.
 */
package org.zentadex.talk24.ui.entertainment.core

data class EntertainmentBackendActivityStatus(
    val id: String,
    val enabled: Boolean,
    val live: Boolean,
    val owner: String,
    val expiresAt: Long,
    val attributes: Map<String, String>,
) {
    val canManage: Boolean get() = attributes["can_manage"].asBackendBoolean()
    val canPlay: Boolean get() = attributes["can_play"].asBackendBoolean()
}
