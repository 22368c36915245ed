/*
 * Describes a promoted room card and builds it from one pipe-separated text line. The sixth to
 * eighth fields are comma lists turned into trimmed, lowercase sets, and numeric fields are
 * clamped to fixed ranges or defaulted when unparsable.
 */
package org.zentadex.talk24.model

data class RecommendedCard(
    val id: String,
    val title: String,
    val hero: String,
    val imageUrl: String,
    val roomJid: String,
    val languages: Set<String>,
    val placements: Set<String>,
    val tabs: Set<String>,
    val heightDivisor: Int,
    val protectSeconds: Int,
    val startsAt: Long,
    val expiresAt: Long,
    val autoplaySeconds: Int = 5,
) {
    /**
     * Set entries are lowercase, so a tab given with capitals never matches.
     */
    fun visibleInRoomsTab(tab: String): Boolean =
        placements.contains("rooms") && tabs.contains(tab)

    companion object {
        // Parses a pipe-separated card line; null when fields are missing or hero, image or room are blank.
        fun parse(line: String): RecommendedCard? {
            val p = line.split("|")
            // Twelve fields are required; a thirteenth, autoplay seconds, is optional.
            if (p.size < 12) return null
            fun csvSet(v: String) = v.split(',').map { it.trim().lowercase() }.filter { it.isNotBlank() }.toSet()
            // Example: a height divisor field of 12 becomes 8, "x" becomes 5, and an unparsable
            // start or expiry becomes 0.
            val card = RecommendedCard(
                id = p[0],
                title = p[1],
                hero = p[2],
                imageUrl = p[3],
                roomJid = p[4],
                languages = csvSet(p[5]),
                placements = csvSet(p[6]),
                tabs = csvSet(p[7]),
                heightDivisor = p[8].toIntOrNull()?.coerceIn(4, 8) ?: 5,
                protectSeconds = p[9].toIntOrNull()?.coerceIn(0, 120) ?: 10,
                startsAt = p[10].toLongOrNull() ?: 0L,
                expiresAt = p[11].toLongOrNull() ?: 0L,
                autoplaySeconds = p.getOrNull(12)?.toIntOrNull()?.coerceIn(3, 30) ?: 5,
            )
            // Parsing may succeed yet still yield null here.
            return card.takeIf { it.hero.isNotBlank() && it.imageUrl.isNotBlank() && it.roomJid.isNotBlank() }
        }
    }
}
