/*
 * Media kinds, each carrying a path segment such as gifs or stickers.
 */
package org.zentadex.talk24.data

enum class KlipyMediaType(val path: String) {
    GIF("gifs"),
    STICKER("stickers")
}
