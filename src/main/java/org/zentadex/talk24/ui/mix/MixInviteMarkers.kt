/*
 * Finds mix:, channel: and muc: invite markers in message text, removes them from the text, and
 * completes bare handles with a domain.
 */
package org.zentadex.talk24.ui.mix

/**
 * Matching ignores case, and the lookbehind skips a marker placed right after =' or =", so an
 * attribute value such as href="mix:x" is not matched.
 */
private val mixInvitePattern = Regex(
    pattern = """(?<!=['"])\b(mix|channel|muc):([^\s<"'>]+)""",
    option = RegexOption.IGNORE_CASE,
)

fun extractMixInvites(body: String): List<MixInviteMarker> {
    return mixInvitePattern.findAll(body).mapNotNull { match ->
        val kind = when (match.groupValues[1].lowercase()) {
            "mix", "channel" -> InviteKind.Channel
            "muc" -> InviteKind.Room
            else -> return@mapNotNull null
        }
        MixInviteMarker(kind = kind, handle = match.groupValues[2])
    }.toList()
}

fun String.withoutMixInviteMarkers(): String {
    return mixInvitePattern.replace(this, "").trim()
}

fun normalizeMixInviteHandle(value: String, defaultDomain: String): String {
    val trimmed = value.trim().removePrefix("@")
    return if (trimmed.contains("@")) trimmed else "$trimmed@$defaultDomain"
}
