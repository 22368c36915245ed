/*
 * Turns a chat body that begins with an entry marker into a Talk24EntryMessage, or null.
 * parseTalk24EntryMessage first takes the attribute string of the namespaced entry element from
 * the raw XML, if there is one. It reads single attributes through xmlAttr, which decodes
 * entities, maps the kind through normalizeEntryKind and keeps colours only when isTalk24HexColor
 * accepts them. The body marker is still required when the XML carries every value.
 */
package org.zentadex.talk24.util

/**
 * Parses a room entry notice from a `[[TALK24_ENTRY:kind]]` body. Attributes of an
 * `<entry xmlns="urn:talk24:muc:entry-message:1">` element in the raw XML take
 * precedence over the values carried in the body text.
 */
private val entryRegex = Regex(
    "\\[\\[TALK24_ENTRY:([a-z0-9_-]+)]][\\s\\n\\r]*([\\s\\S]*)",
    RegexOption.IGNORE_CASE
)
/**
 * The lookahead requires the namespace attribute before the closing '>'. Group 1 captures the rest
 * of the tag's attribute text, and xmlAttr searches that text by name.
 */
private val entryXmlRegex =
    Regex("<entry\\b(?=[^>]*\\bxmlns=[\"']urn:talk24:muc:entry-message:1[\"'])([^>]*)/?>", RegexOption.IGNORE_CASE)

fun parseTalk24EntryMessage(body: String, rawXml: String? = null): Talk24EntryMessage? {
    val entryTag = rawXml?.let { entryXmlRegex.find(it)?.groupValues?.getOrNull(1) }
    val kind = entryTag?.let { xmlAttr(it, "kind") }?.let(::normalizeEntryKind)
    // The marker check comes after the XML lookup, so an entry element alone never produces a
    // notice.
    val match = entryRegex.find(body) ?: return null
    // An XML kind wins over the body kind. The marker match ignores case, so for
    // "[[TALK24_ENTRY:VIP]] hi" the kind becomes "vip".
    val fallbackKind = kind ?: normalizeEntryKind(match.groupValues[1].ifBlank { "standard" })
    // The XML text replaces the trimmed body remainder only when it is non-blank.
    val text = entryTag?.let { xmlAttr(it, "text")?.takeIf(String::isNotBlank) }
        ?: match.groupValues[2].trim()
    if (text.isBlank()) return null
    return Talk24EntryMessage(
        kind = fallbackKind,
        text = text,
        template = entryTag?.let { xmlAttr(it, "template") },
        title = entryTag?.let { xmlAttr(it, "title") }?.takeIf(String::isNotBlank),
        accent = entryTag?.let { xmlAttr(it, "accent") }?.takeIf(::isTalk24HexColor),
        background = entryTag?.let { xmlAttr(it, "background") }?.takeIf(::isTalk24HexColor),
        icon = entryTag?.let { xmlAttr(it, "icon") }?.takeIf(String::isNotBlank),
        effect = entryTag?.let { xmlAttr(it, "effect") }?.takeIf(String::isNotBlank),
        shape = entryTag?.let { xmlAttr(it, "shape") }?.takeIf(String::isNotBlank)
    )
}

/**
 * Each English keyword and its escaped alias map to one canonical kind. Any other value is kept
 * only if, once lowercased, it is 1 to 48 characters of a-z, 0-9, '_' or '-', so "Neon" becomes
 * "neon" and "x y" becomes "standard".
 */
private fun normalizeEntryKind(kind: String): String = when (kind.trim().lowercase()) {
    "owner", "\u0645\u0627\u0644\u0643" -> "owner"
    "staff", "admin", "\u0625\u062f\u0627\u0631\u0629" -> "staff"
    "vip", "\u0645\u0645\u064a\u0632" -> "vip"
    "diamond", "\u0645\u0627\u0633\u064a" -> "diamond"
    "gold", "\u0630\u0647\u0628\u064a" -> "gold"
    "silver", "\u0641\u0636\u064a" -> "silver"
    "bronze", "\u0628\u0631\u0648\u0646\u0632\u064a" -> "bronze"
    "brand", "branded" -> "brand"
    "system" -> "system"
    else -> kind.trim().lowercase().takeIf { it.matches(Regex("[a-z0-9_-]{1,48}")) } ?: "standard"
}

/**
 * The first matching attribute wins. Because of \b, "data-kind=" also matches the name "kind".
 * Values that contain either quote character are not matched.
 */
private fun xmlAttr(source: String, name: String): String? =
    Regex("\\b${Regex.escape(name)}=[\"']([^\"']*)[\"']", RegexOption.IGNORE_CASE)
        .find(source)?.groupValues?.getOrNull(1)?.decodeXmlAttr()

/**
 * &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
 */
private fun String.decodeXmlAttr(): String = replace("&quot;", "\"")
    .replace("&apos;", "'")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&amp;", "&")

/**
 * Only '#' followed by exactly six hex digits passes, so "#fff" or "#ffffffff" leaves accent or
 * background null.
 */
private fun isTalk24HexColor(value: String): Boolean = value.matches(Regex("#[0-9a-fA-F]{6}"))

/** A parsed room entry notice; see [parseTalk24EntryMessage]. */
data class Talk24EntryMessage(
    val kind: String,
    val text: String,
    val template: String?,
    val title: String?,
    val accent: String?,
    val background: String?,
    val icon: String?,
    val effect: String?,
    val shape: String?,
)
