/*
 * Converts the post editor's block list to and from a versioned JSON document, renders it as an
 * HTML-like body string, and gathers media links. Encoding writes each block's fields under fixed
 * keys, and decoding reads them back with the same defaults as MixPostBlock, so the encoded fields
 * survive a round trip. The body renderer passes user text through escapeHtml and invite handles
 * through escapeInviteHandle. Media blocks add only their captions to the body; their URLs are
 * collected separately by collectMixPostMediaUrls.
 */
package org.zentadex.talk24.ui.mix

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/** JSON v2 بلوک‌های نوشتن پست. */
fun encodeMixPostBlocks(blocks: List<MixPostBlock>): String {
    val arr = JSONArray()
    blocks.forEach { block ->
        arr.put(
            JSONObject()
                .put("id", block.id)
                .put("type", block.type.wireName)
                .put("text", block.text)
                .put("level", block.level)
                .put("color", block.color)
                .put("urls", JSONArray().apply { block.urls.forEach { put(it) } })
                .put("caption", block.caption)
                .put("direction", block.direction)
                .put("motion", block.motion)
                .put("speed", block.speed)
        )
    }
    // Version 2 is written here, but decodeMixPostBlocks never reads it; only the blocks array is
    // used.
    return JSONObject().put("version", 2).put("blocks", arr).toString()
}

/** خواندن بلوک‌ها از JSON؛ در صورت خطا فهرست خالی برمی‌گردد. */
fun decodeMixPostBlocks(styleJson: String): List<MixPostBlock> {
    if (styleJson.isBlank()) return emptyList()
    // Any parse or type error inside this block yields an empty list instead of throwing.
    return runCatching {
        val root = JSONObject(styleJson)
        val array = root.optJSONArray("blocks") ?: JSONArray()
        buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects are skipped rather than failing the whole list.
                val item = array.optJSONObject(index) ?: continue
                val urlsArray = item.optJSONArray("urls") ?: JSONArray()
                add(
                    MixPostBlock(
                        id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                        type = MixPostBlockType.fromWire(item.optString("type")),
                        text = item.optString("text"),
                        level = item.optString("level").ifBlank { "h2" },
                        color = item.optString("color").ifBlank { "#4965A0" },
                        urls = buildList {
                            for (urlIndex in 0 until urlsArray.length()) {
                                val url = urlsArray.optString(urlIndex).trim()
                                // URLs are trimmed and blank ones are dropped, so [" a ", ""]
                                // becomes ["a"].
                                if (url.isNotBlank()) add(url)
                            }
                        },
                        caption = item.optString("caption"),
                        direction = item.optString("direction").ifBlank { "rtl" },
                        motion = item.optString("motion").ifBlank { "slide" },
                        speed = item.optInt("speed", 5)
                    )
                )
            }
        }
    }.getOrDefault(emptyList())
}

/**
 * Renders each block as one string and joins the strings with newlines. Caption-less media blocks
 * give empty strings that are still joined, so [Title, Images without caption, Divider] leaves a
 * blank line before <hr/>, because trim only strips the ends.
 */
fun buildMixPostBody(blocks: List<MixPostBlock>): String = blocks
    .map { block ->
        when (block.type) {
            MixPostBlockType.Title -> {
                val tag = headingTag(block.level)
                "<$tag style=\"color:${escapeHtml(block.color)}\">${escapeHtml(block.text)}</$tag>"
            }

            MixPostBlockType.Text ->
                "<p style=\"color:${escapeHtml(block.color)}\">${escapeHtml(block.text).replace("\n", "<br/>")}</p>"

            // The handle gets a mix: prefix for channels and a muc: prefix for rooms, with no HTML
            // escaping.
            MixPostBlockType.ChannelInvite -> "mix:${escapeInviteHandle(block.text)}"
            MixPostBlockType.RoomInvite -> "muc:${escapeInviteHandle(block.text)}"

            // بلوک‌های مدیا فقط کپشن خود را در متن می‌گذارند.
            MixPostBlockType.Images -> block.caption.takeIf { it.isNotBlank() }?.let { "<p>${escapeHtml(it)}</p>" } ?: ""
            MixPostBlockType.Video -> block.caption.takeIf { it.isNotBlank() }?.let { "<p>${escapeHtml(it)}</p>" } ?: ""
            MixPostBlockType.Audio -> block.caption.takeIf { it.isNotBlank() }?.let { "<p>${escapeHtml(it)}</p>" } ?: ""
            MixPostBlockType.Pdf -> block.caption.takeIf { it.isNotBlank() }?.let { "<p>📄 ${escapeHtml(it)}</p>" } ?: ""

            MixPostBlockType.Divider -> "<hr/>"
            // speed is an Int, so it goes into scrollamount as is; every other attribute passes
            // through escapeHtml.
            MixPostBlockType.AnimatedText -> "<marquee direction=\"${escapeHtml(block.direction)}\" behavior=\"${escapeHtml(block.motion)}\" scrollamount=\"${block.speed}\" style=\"color:${escapeHtml(block.color)}\"><strong>${escapeHtml(block.text)}</strong></marquee>"
        }
    }
    .joinToString("\n")
    .trim()

/**
 * Takes all blocks' URLs, trims them, keeps only http and https ones and removes duplicates while
 * keeping first-seen order.
 */
fun collectMixPostMediaUrls(blocks: List<MixPostBlock>): List<String> = blocks
    .flatMap { it.urls }
    .map { it.trim() }
    .filter { it.startsWith("http://") || it.startsWith("https://") }
    .distinct()

/**
 * For example, " H3 " gives "h3", while "h7" or "" falls back to "h2".
 */
private fun headingTag(level: String): String = level
    .trim()
    .lowercase()
    .takeIf { it.matches(Regex("h[1-6]")) }
    ?: "h2"

/**
 * & is replaced first so the entities added by later replacements are not escaped again; "a<b"
 * becomes "a&lt;b".
 */
private fun escapeHtml(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")
    .replace("'", "&#39;")

private fun escapeInviteHandle(value: String): String = value
    .trim()
    .substringBefore(' ')
    .removePrefix("@")
    .replace("<", "")
    .replace(">", "")
