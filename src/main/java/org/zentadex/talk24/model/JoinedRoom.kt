/*
 * Immutable joined-room record holding room JID, owner JID and nickname, all required.
 */
package org.zentadex.talk24.model

data class JoinedRoom(
    val roomJid: String,
    val ownerJid: String,
    val nickname: String
)
