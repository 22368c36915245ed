/*
 * Pieces of parsed message text: plain content, room handles and channel handles.
 */
package org.zentadex.talk24.ui.components

sealed class TextPart {
    data class Normal(val content: String) : TextPart()
    data class MucLink(val roomHandle: String) : TextPart()
    data class ChannelLink(val channelHandle: String) : TextPart()
}
