/*
 * Spin round state whose defaults leave roundId blank, so a default instance reports not active.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomSpinRoundUi(
    val roundId:String = "",
    val title:String = "",
    val prompt:String = "",
    val choices:List<String> = emptyList(),
    val status:String = "active",
    val winner:String = "",
    val winnerNick:String = "",
    val startedAt:Long = 0,
    val endsAt:Long = 0,
    val finishedAt:Long = 0
){
    /**
     * Both checks are needed because status defaults to active, so only the blank roundId keeps a
     * default round inactive.
     */
    val active:Boolean get() = roundId.isNotBlank() && status=="active"
}
