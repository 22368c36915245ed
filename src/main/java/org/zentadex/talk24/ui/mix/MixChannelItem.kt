/*
 * Immutable description of one channel; the optional fields default to "en", "general", empty
 * strings or zero.
 */
package org.zentadex.talk24.ui.mix

data class MixChannelItem(
    val id: String,
    val service: String,
    val title: String,
    val productId: String,
    val language: String = "en",
    val category: String = "general",
    val ownerJid: String = "",
    val avatarUrl: String = "",
    val topic: String = "",
    val subscriberCount: Long = 0L,
    val createdAt: Long,
) {
    /**
     * Joins id and service, so "a" and "b" give "a@b"; as a body property, it is left out of
     * equals.
     */
    val jid: String = "$id@$service"
}
