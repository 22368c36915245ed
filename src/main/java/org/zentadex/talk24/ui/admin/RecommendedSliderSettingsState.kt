/*
 * Holds the recommended-slider settings. It reads them from a pipe-separated string in parse and
 * writes them out as an answer map in asAnswers. Both directions clamp every field to the same
 * ranges.
 */
package org.zentadex.talk24.ui.admin

internal data class RecommendedSliderSettingsState(
    val heightDivisor: Int = 5,
    val protectSeconds: Int = 10,
    val autoplaySeconds: Int = 5,
    val maxCards: Int = 12
) {

    /**
     * The constructor accepts any Int, so the clamping happens here; for example, heightDivisor 2
     * is sent as "4".
     */
    fun asAnswers(): Map<String, List<String>> = mapOf(
        "height_divisor" to
            listOf(heightDivisor.coerceIn(4, 8).toString()),
        "protect_seconds" to
            listOf(protectSeconds.coerceIn(0, 120).toString()),
        "autoplay_seconds" to
            listOf(autoplaySeconds.coerceIn(3, 30).toString()),
        "max_cards" to
            listOf(maxCards.coerceIn(1, 50).toString())
    )

    companion object {
        // Parses "divisor|protect|autoplay|max", falling back to defaults per missing or invalid part.
        fun parse(value: String?): RecommendedSliderSettingsState {
            // A null value becomes a single empty part, which fails toIntOrNull, so every field
            // falls back to its default. Numbers outside a field's range are clamped rather than
            // rejected. For example, "99|abc" gives divisor 8, protect 10, autoplay 5 and max 12.
            val parts = value.orEmpty().split("|")
            val divisor = parts.getOrNull(0)?.toIntOrNull()?.coerceIn(4, 8) ?: 5
            val protectSeconds =
                parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 120) ?: 10
            val autoplaySeconds =
                parts.getOrNull(2)?.toIntOrNull()?.coerceIn(3, 30) ?: 5
            val maxCards = parts.getOrNull(3)?.toIntOrNull()?.coerceIn(1, 50) ?: 12
            return RecommendedSliderSettingsState(
                heightDivisor = divisor,
                protectSeconds = protectSeconds,
                autoplaySeconds = autoplaySeconds,
                maxCards = maxCards
            )
        }
    }
}
