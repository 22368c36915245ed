/*
 * Describes one room occupant; bareJid is nullable, and presence defaults to available with no
 * mode or status text.
 */
package org.zentadex.talk24.model

data class RoomParticipant(
    val nickname: String,
    val fullJid: String,
    val bareJid: String?,
    val role: String,
    val affiliation: String,
    val presenceType: String = "available",
    val presenceMode: String? = null,
    val statusText: String? = null,
    val hats: List<String> = emptyList(),
)
