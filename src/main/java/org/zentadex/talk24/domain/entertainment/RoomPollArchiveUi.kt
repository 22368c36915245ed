/*
 * Archived poll record whose totalVotes is a stored field, not summed from options.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomPollArchiveUi(
    val pollId:String,
    val question:String,
    val createdAt:Long,
    val expiresAt:Long,
    val totalVotes:Int,
    val options:List<RoomPollOptionUi>
)
