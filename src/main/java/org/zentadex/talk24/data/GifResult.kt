/*
 * Holds one GIF or sticker result; id and slug default to empty and type defaults to GIF.
 */
package org.zentadex.talk24.data

data class GifResult(
    val previewUrl: String,
    val shareUrl: String,
    val title: String,
    val id: String = "",
    val slug: String = "",
    val type: KlipyMediaType = KlipyMediaType.GIF
)
