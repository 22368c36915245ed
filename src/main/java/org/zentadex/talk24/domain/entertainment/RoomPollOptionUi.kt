/*
 * Poll option with index, text and vote count, used by both live and archived polls.
 */
package org.zentadex.talk24.domain.entertainment

data class RoomPollOptionUi(
    val index:Int,
    val text:String,
    val votes:Int
)
