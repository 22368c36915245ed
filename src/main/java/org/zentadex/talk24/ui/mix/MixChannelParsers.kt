/*
 * Turns the multi-valued fields of an XMPP data form into channel, member, post, favorite,
 * reaction and comment records for the mix UI. Each parse function takes one field by name and
 * treats each of its values as a delimited record. It splits that record and maps positions to
 * constructor arguments. Records with too few parts are dropped, and numbers that don't parse
 * become 0. A null form or a missing field gives an empty result.
 */
package org.zentadex.talk24.ui.mix

import org.jivesoftware.smackx.xdata.packet.DataForm

fun parseMixChannels(form: DataForm?): List<MixChannelItem> {
    return form?.fields
        ?.firstOrNull { field -> field.fieldName == "channels" }
        ?.valuesAsString
        .orEmpty()
        .mapNotNull { rawValue ->
            val parts = rawValue.split(*mixChannelSeparators)
            // The layout is chosen by part count, largest first: with 12 or more parts the owner
            // is at index 2 and the title at 9, while the 11-part layout puts productId at 2 and
            // subscriberCount at 10, so this branch is only reached for exactly 11 parts.
            when {
                parts.size >= 12 -> MixChannelItem(
                    id = parts[0],
                    service = parts[1],
                    ownerJid = parts[2],
                    productId = unescapeMixField(parts[3]),
                    title = unescapeMixField(parts[9]),
                    language = normalizeMixLanguage(parts[4]),
                    category = normalizeMixCategory(parts[5]),
                    avatarUrl = unescapeMixField(parts[6]),
                    topic = unescapeMixField(parts[7]),
                    createdAt = parts[10].toLongOrNull() ?: 0L
                )

                parts.size >= 11 -> MixChannelItem(
                    id = parts[0],
                    service = parts[1],
                    productId = unescapeMixField(parts[2]),
                    title = unescapeMixField(parts[3]),
                    language = normalizeMixLanguage(parts[4]),
                    category = normalizeMixCategory(parts[5]),
                    ownerJid = parts[6],
                    createdAt = parts[7].toLongOrNull() ?: 0L,
                    avatarUrl = unescapeMixField(parts[8]),
                    topic = unescapeMixField(parts[9]),
                    subscriberCount = parts[10].toLongOrNull() ?: 0L
                )

                // Five to ten parts give a short record with only id, service, product, title and
                // time, and the other fields keep their defaults.
                parts.size >= 5 -> MixChannelItem(
                    id = parts[0],
                    service = parts[1],
                    productId = unescapeMixField(parts[2]),
                    title = unescapeMixField(parts.getOrElse(3) { "" }),
                    createdAt = parts.getOrElse(4) { "" }.toLongOrNull() ?: 0L
                )

                else -> null
            }
        }
}

fun parseMixMembers(form: DataForm?): List<MixChannelMember> {
    return form?.fields
        ?.firstOrNull { field -> field.fieldName == "members" }
        ?.valuesAsString
        .orEmpty()
        .mapNotNull { rawValue ->
            val parts = rawValue.split(*mixChannelSeparators)
            // A member entry with fewer than five parts is skipped.
            if (parts.size < 5) {
                null
            } else {
                MixChannelMember(
                    userJid = parts[0],
                    role = parts[1],
                    status = parts[2],
                    permissions = unescapeMixField(parts[3]),
                    updatedAt = parts[4].toLongOrNull() ?: 0L
                )
            }
        }
}

fun parseMixPosts(form: DataForm?): List<MixChannelPost> {
    return form?.fields
        ?.firstOrNull { field -> field.fieldName == "posts" }
        ?.valuesAsString
        .orEmpty()
        .mapNotNull { rawValue ->
            val parts = rawValue.split('|')
            if (parts.size < 7) {
                null
            } else {
                // Media URLs come one per line after unescaping, so "a&#10;&#10; b" gives [a, b],
                // trimmed and with blank lines dropped.
                val urls = if (parts.size >= 8) {
                    unescapeMixField(parts[7]).lines().map(String::trim).filter(String::isNotBlank)
                } else {
                    emptyList()
                }
                val style = if (parts.size >= 9) unescapeMixField(parts[8]) else ""
                // Metrics hold the reaction count, then the comment count, and a missing or
                // non-numeric entry counts as 0.
                val metrics = if (parts.size >= 10) parts[9].split(*mixChannelSeparators) else emptyList()
                MixChannelPost(
                    id = parts[0],
                    channelId = parts[1],
                    service = parts[2],
                    authorJid = parts[3],
                    body = unescapeMixField(parts[4]),
                    kind = parts[5],
                    mediaUrls = urls,
                    styleJson = style,
                    createdAt = parts[6].toLongOrNull() ?: 0L,
                    reactionCount = metrics.getOrNull(0)?.toIntOrNull() ?: 0,
                    commentCount = metrics.getOrNull(1)?.toIntOrNull() ?: 0
                )
            }
        }
}

fun parseMixFavorites(form: DataForm?): Set<String> {
    return form?.fields
        ?.firstOrNull { field -> field.fieldName == "favorites" }
        ?.valuesAsString
        .orEmpty()
        .mapNotNull { rawValue ->
            val parts = rawValue.split(*mixChannelSeparators)
            // Each favorite key is the first part, then @, then the second part, so "a" and "b"
            // give "a@b", and toSet drops duplicates.
            if (parts.size >= 2) "${parts[0]}@${parts[1]}" else null
        }
        .toSet()
}

fun parseMixReactions(form: DataForm?): List<MixPostReaction> {
    return form?.fields
        ?.firstOrNull { field -> field.fieldName == "reactions" }
        ?.valuesAsString
        .orEmpty()
        .mapNotNull { rawValue ->
            val parts = rawValue.split(*mixChannelSeparators)
            // A reaction needs five parts, and its reaction text is unescaped.
            if (parts.size < 5) {
                null
            } else {
                MixPostReaction(
                    postId = parts[0],
                    userJid = parts[1],
                    reaction = unescapeMixField(parts[2]),
                    createdAt = parts[3].toLongOrNull() ?: 0L,
                    updatedAt = parts[4].toLongOrNull() ?: 0L
                )
            }
        }
}

fun parseMixComments(form: DataForm?): List<MixPostComment> {
    return form?.fields
        ?.firstOrNull { field -> field.fieldName == "comments" }
        ?.valuesAsString
        .orEmpty()
        .mapNotNull { rawValue ->
            val parts = rawValue.split(*mixChannelSeparators)
            // A comment needs seven parts, and parentId and body are both unescaped text.
            if (parts.size < 7) {
                null
            } else {
                MixPostComment(
                    id = parts[0],
                    postId = parts[1],
                    userJid = parts[2],
                    parentId = unescapeMixField(parts[3]),
                    body = unescapeMixField(parts[4]),
                    createdAt = parts[5].toLongOrNull() ?: 0L,
                    updatedAt = parts[6].toLongOrNull() ?: 0L
                )
            }
        }
}

/**
 * The input is lowercased before matching, so the case of the input doesn't change the result.
 */
fun normalizeMixLanguage(value: String): String {
    val raw = value.lowercase()
    return when (raw) {
        "" -> ""
        "", "" -> ""
        else -> ""
    }
}

fun normalizeMixCategory(value: String): String {
    // Blank input and any value not in MixChannelCategories.ids both fall back to "general", and
    // "News" is compared as "news".
    val raw = value.lowercase().ifBlank { "general" }
    return raw.takeIf { it in MixChannelCategories.ids } ?: "general"
}

/**
 * Builds a map from each field name to its values, a null name becomes an empty key, and a later
 * field with the same name replaces an earlier one.
 */
fun mixFormValues(form: DataForm?): Map<String, List<String>> {
    return form?.fields?.associate { field ->
        field.fieldName.orEmpty() to field.valuesAsString.orEmpty()
    } ?: emptyMap()
}

private val mixChannelSeparators = charArrayOf()

/**
 * Reverses the escaping of pipes and newlines in text parts, so "a&#124;b" becomes "a|b".
 */
private fun unescapeMixField(value: String): String {
    return value.replace("&#124;", "|").replace("&#10;", "\n").replace("", "|")
}
