/*
 * Builds a fixed list of five reaction choices, each pairing an id with its emoji.
 */
package org.zentadex.talk24.ui.mix

fun mixReactionOptions(): List<MixReactionOption> = listOf(
    MixReactionOption("like", "👍"),
    MixReactionOption("love", "\u2764\ufe0f"),
    MixReactionOption("laugh", "😂"),
    MixReactionOption("wow", "✨"),
    MixReactionOption("support", "👏"),
)
