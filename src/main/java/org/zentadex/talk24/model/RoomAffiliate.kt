/*
 * Pairs a room affiliate's JID with a nickname that may be absent.
 */
package org.zentadex.talk24.model

data class RoomAffiliate(
    val jid: String,
    val nickname: String?,
)
