/*
 * Pairs a room JID with its owner; savedAt defaults to creation time in epoch milliseconds.
 */
package org.zentadex.talk24.model

data class SavedRoom(
    val roomJid: String,
    val ownerJid: String,
    val roomName: String? = null,
    val savedAt: Long = System.currentTimeMillis(),
)
