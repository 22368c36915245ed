/*
 * Immutable ludo seat state; pawns default to four values of -1.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomLudoSeatUi(
    val seat:Int,val player:String,val nickname:String,val position:Int,val pawns:List<Int> = listOf(-1,-1,-1,-1),val score:Int
)
