/*
 * Maps each block type to the string stored in JSON; fromWire looks up that string and falls back
 * to Text for unknown or empty input.
 */
package org.zentadex.talk24.ui.mix

enum class MixPostBlockType(val wireName: String) {
    Title("title"),
    Text("text"),
    ChannelInvite("channel_invite"),
    RoomInvite("room_invite"),
    Images("images"),
    Video("video"),
    Audio("audio"),
    Pdf("pdf"),
    Divider("divider"),
    AnimatedText("animated_text");

    companion object {
        fun fromWire(value: String): MixPostBlockType =
            entries.firstOrNull { it.wireName == value } ?: Text
    }
}
