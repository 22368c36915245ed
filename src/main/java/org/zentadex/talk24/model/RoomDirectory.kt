/*
 * Holds a snapshot of a chat room's settings, affiliation lists and occupants, plus flags computed
 * from the stored strings each time they are read.
 */
package org.zentadex.talk24.model

data class RoomDirectory(
    val roomName: String? = null,
    val description: String? = null,
    val language: String? = null,
    val subject: String? = null,
    val owners: List<RoomAffiliate> = emptyList(),
    val admins: List<RoomAffiliate> = emptyList(),
    val members: List<RoomAffiliate> = emptyList(),
    val outcasts: List<RoomAffiliate> = emptyList(),
    val visitors: List<RoomParticipant> = emptyList(),
    val participants: List<RoomParticipant> = emptyList(),
    val discoveredServices: List<String> = emptyList(),
    val currentUserAffiliation: String = "",
    val currentUserRole: String = "",
    val primaryOwnerJid: String? = null,
    val avatarUrl: String = "",
    val allowPrivateMessages: String = "anyone",
) {
    /**
     * Only the exact string none disables private chat, so the default anyone, or any other value,
     * yields true.
     */
    val isPrivateChatEnabled: Boolean get() = allowPrivateMessages != "none"
    /**
     * Comparison is exact and case-sensitive, so affiliations such as member, or differently cased
     * values, yield false.
     */
    val canManageRoom: Boolean get() = currentUserAffiliation == "owner" || currentUserAffiliation == "admin"
    /**
     * True when any primary owner JID is set and the user is an owner; that JID is not compared
     * with the user's own.
     */
    val isPrimaryOwner: Boolean get() = primaryOwnerJid != null && currentUserAffiliation == "owner"
}
