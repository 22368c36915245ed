/*
 * Holds one post comment with its author, parent and timestamps.
 */
package org.zentadex.talk24.ui.mix

data class MixPostComment(
    val id: String,
    val postId: String,
    val userJid: String,
    val parentId: String,
    val body: String,
    val createdAt: Long,
    val updatedAt: Long,
)
