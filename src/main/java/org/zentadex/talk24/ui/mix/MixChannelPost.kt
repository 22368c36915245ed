/*
 * Holds one feed post from parseMixPosts, where media, style and counts default to empty or zero.
 */
package org.zentadex.talk24.ui.mix

data class MixChannelPost(
    val id: String,
    val channelId: String,
    val service: String,
    val authorJid: String,
    val body: String,
    val kind: String,
    val mediaUrls: List<String> = emptyList(),
    val styleJson: String = "",
    val createdAt: Long,
    val reactionCount: Int = 0,
    val commentCount: Int = 0
)
