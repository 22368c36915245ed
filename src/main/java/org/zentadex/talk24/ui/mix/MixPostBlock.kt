/*
 * Holds one post block's content and styling; every field has a default except type, and an
 * omitted id becomes a random UUID.
 */
package org.zentadex.talk24.ui.mix

import java.util.UUID

data class MixPostBlock(
    val id: String = UUID.randomUUID().toString(),
    val type: MixPostBlockType,
    val text: String = "",
    val level: String = "h2",
    val color: String = "#4965A0",
    val urls: List<String> = emptyList(),
    val caption: String = "",
    val direction: String = "rtl",
    val motion: String = "slide",
    val speed: Int = 5,
    val styleJson: String = ""
)
