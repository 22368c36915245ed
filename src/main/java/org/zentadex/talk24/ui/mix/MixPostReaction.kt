/*
 * Holds one user's reaction to a post, with creation and update timestamps.
 */
package org.zentadex.talk24.ui.mix

data class MixPostReaction(
    val postId: String,
    val userJid: String,
    val reaction: String,
    val createdAt: Long,
    val updatedAt: Long,
)
