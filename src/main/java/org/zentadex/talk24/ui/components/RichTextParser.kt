/*
 * Splits chat text into ordered TextPart pieces for room and channel handles, and detects or wraps
 * HTML. The two HTML helpers are independent: one tests for a document prefix or a known tag, and
 * the other wraps anything lacking such a prefix in html and body tags.
 */
package org.zentadex.talk24.ui.components

fun parseRichText(text: String): List<TextPart> {
    // The lookbehind skips handles that come right after =' or =" so attribute values such as href
    // are not turned into links; the handle ends at whitespace, a quote or an angle bracket.
    val combinedRegex = Regex("(?<!=['\"])\\b(muc|mix|channel):([^\\s<\"'>]+)", RegexOption.IGNORE_CASE)
    val parts = mutableListOf<TextPart>()
    var lastIndex = 0
    for (match in combinedRegex.findAll(text)) {
        if (match.range.first > lastIndex) {
            parts.add(TextPart.Normal(text.substring(lastIndex, match.range.first)))
        }
        // Lowercased because matching ignores case, so MUC:room still reaches the muc branch.
        val type = match.groupValues[1].lowercase()
        when (type) {
            "muc" -> parts.add(TextPart.MucLink(match.groupValues[2]))
            "mix", "channel" -> parts.add(TextPart.ChannelLink(match.groupValues[2]))
        }
        lastIndex = match.range.last + 1
    }
    if (lastIndex < text.length) {
        parts.add(TextPart.Normal(text.substring(lastIndex)))
    }
    // Only empty text produces no parts, and it returns a single empty Normal.
    return if (parts.isEmpty()) listOf(TextPart.Normal(text)) else parts
}

private val htmlTagPattern = Regex(
    "<\\s*/?\\s*(html|body|marquee|table|thead|tbody|tr|td|th|font|" +
        "h[1-6]|p|center|a|img|div|span|style|br|strong|b|em|i|u|s|strike|small|big|ul|ol|li|" +
        "blockquote|pre|code|hr|sub|sup)\\b",
    RegexOption.IGNORE_CASE,
)

/** True when the string looks like an HTML document or contains a known HTML tag. */
fun String.looksLikeTalk24HtmlFragment(): Boolean {
    val trimmed = trim()
    if (trimmed.startsWith("<!doctype", ignoreCase = true)) return true
    if (trimmed.startsWith("<html", ignoreCase = true)) return true
    if (!trimmed.contains("<") || !trimmed.contains(">")) return false
    // The \b after the tag name stops <bold> from matching as b, while <br> still matches.
    return htmlTagPattern.containsMatchIn(trimmed)
}

/** Wraps fragments in `<html><body>` so the result is always a full document. */
fun String.normalizedTalk24HtmlDocument(): String {
    val trimmed = trim()
    if (trimmed.startsWith("<html", ignoreCase = true) || trimmed.startsWith("<!doctype", ignoreCase = true)) {
        return this
    }
    return "<html><body>" + this + "</body></html>"
}
