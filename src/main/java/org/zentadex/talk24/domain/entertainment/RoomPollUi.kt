/*
 * Live poll state for display; the defaults describe no active poll, and selectedIndex -1 means no
 * choice.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomPollUi(
    val active:Boolean = false,
    val pollId:String = "",
    val question:String = "",
    val createdAt:Long = 0,
    val expiresAt:Long = 0,
    val eligible:String = "all",
    val canVote:Boolean = false,
    val voted:Boolean = false,
    val selectedIndex:Int = -1,
    val options:List<RoomPollOptionUi> = emptyList()
){
    /**
     * Summed from options on every access, so votes of 3 and 2 give 5; an empty list gives 0.
     */
    val totalVotes:Int get() = options.sumOf { it.votes }
}
