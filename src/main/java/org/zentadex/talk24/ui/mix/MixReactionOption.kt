/*
 * Pairs a reaction id with the emoji icon shown for it.
 */
package org.zentadex.talk24.ui.mix

data class MixReactionOption(
    val id: String,
    val icon: String,
)
