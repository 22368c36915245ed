/*
 * Holds the fields an admin edits for a recommended card and turns them into schedule previews, a
 * validation message and a key-to-list answer map. The start time is computed from the current
 * clock on every call, and expiry is derived from that start, so each preview or answer map
 * reflects the moment it is built. fromCard works in the other direction: it splits a stored
 * card's absolute start and expiry back into a start delay and month, day and hour parts.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RecommendedCard

internal data class RecommendedCardEditorState(
    val id: String = "",
    val title: String = "",
    val hero: String = "",
    val imageUrl: String = "",
    val room: String = "",
    val languages: Set<String> = setOf("ar", "en", "de"),
    val placements: Set<String> = setOf("rooms"),
    val tabs: Set<String> = setOf("joined", "saved", "discover"),
    val startDelayHours: Int = 0,
    val durationMonths: Int = 0,
    val durationDays: Int = 7,
    val durationHours: Int = 0,
    val enabled: Boolean = true
) {

    private fun startsAtSeconds(): Long {
        // The delay is clamped to 0 to 8760 hours, which is one year, before converting to
        // seconds; for example, 48 hours becomes 172800 seconds.
        val delaySeconds = startDelayHours.coerceIn(0, 24 * 365) * 3_600L
        return System.currentTimeMillis() / 1_000L + delaySeconds
    }

    // A month counts as 30 days; a zero duration means the card never expires.
    private fun expiresAtSeconds(startsAt: Long): Long {
        // Each part is clamped separately (at most 24 months, 730 days and 8760 hours) and summed
        // as a Long. For example, 1 month, 2 days and 3 hours give 2592000 + 172800 + 10800 =
        // 2775600 seconds.
        val durationSeconds = (
            durationMonths.coerceIn(0, 24) * 30L * 24L * 3_600L +
                durationDays.coerceIn(0, 730) * 24L * 3_600L +
                durationHours.coerceIn(0, 24 * 365) * 3_600L
            )
        return if (durationSeconds == 0L) 0L else startsAt + durationSeconds
    }

    fun schedulePreview(context: Context): String {
        // The clock is read once here and the expiry is derived from that same start, so the two
        // times shown agree with each other.
        val startsAt = startsAtSeconds()
        val expiresAt = expiresAtSeconds(startsAt)
        val durationText = if (expiresAt == 0L) {
            context.getString(R.string.admin_recommended_duration_none)
        } else {
            formatAdminRecommendationEpoch(expiresAt)
        }
        return context.getString(
            R.string.admin_recommended_schedule_preview,
            formatAdminRecommendationEpoch(startsAt),
            durationText
        )
    }

    fun startPreview(): String =
        formatAdminRecommendationEpoch(startsAtSeconds())

    fun expiryPreview(context: Context): String {
        // This reads the clock separately from startPreview, so the two previews can drift apart
        // by the time between the calls.
        val expiresAt = expiresAtSeconds(startsAtSeconds())
        return if (expiresAt == 0L) {
            context.getString(R.string.admin_recommended_duration_none)
        } else {
            formatAdminRecommendationEpoch(expiresAt)
        }
    }

    /**
     * A trimmed name without "@" gets the fixed conference domain appended, so "lobby " becomes
     * "lobby@" plus that domain. Names already containing "@" and blank input are returned trimmed
     * but otherwise unchanged.
     */
    fun normalizedRoomTarget(): String {
        val suppliedRoom = room.trim()
        return if (suppliedRoom.isNotBlank() && !suppliedRoom.contains("@")) {
            "$suppliedRoom@conference.messenger.example"
        } else {
            suppliedRoom
        }
    }

    /**
     * Checks run in order and only the first failure is reported; null means every check passed. A
     * blank image URL fails the https prefix check. Id and title are not checked.
     */
    fun validationError(context: Context): String? = when {
        hero.isBlank() ->
            context.getString(R.string.admin_recommended_missing_hero)
        !imageUrl.startsWith("https://") ->
            context.getString(R.string.admin_recommended_missing_image)
        room.isBlank() ->
            context.getString(R.string.admin_recommended_missing_room)
        languages.isEmpty() ->
            context.getString(R.string.admin_recommended_missing_language)
        placements.isEmpty() ->
            context.getString(R.string.admin_recommended_missing_placement)
        tabs.isEmpty() ->
            context.getString(R.string.admin_recommended_missing_tab)
        else -> null
    }

    /**
     * Every value is a single-element list. Sets are sorted before joining, so {"en", "ar"} always
     * becomes "ar,en".
     */
    fun asAnswers(): Map<String, List<String>> {
        val startsAt = startsAtSeconds()
        val expiresAt = expiresAtSeconds(startsAt)
        return mapOf(
            "id" to listOf(id),
            "title" to listOf(title),
            "hero" to listOf(hero),
            "image_url" to listOf(imageUrl),
            "room" to listOf(normalizedRoomTarget()),
            "languages" to
                listOf(languages.sorted().joinToString(",")),
            "placements" to
                listOf(placements.sorted().joinToString(",")),
            "tabs" to listOf(tabs.sorted().joinToString(",")),
            "starts_at" to listOf(startsAt.toString()),
            "expires_at" to listOf(expiresAt.toString()),
            "enabled" to listOf(if (enabled) "1" else "0")
        )
    }

    companion object {
        fun fromCard(card: RecommendedCard): RecommendedCardEditorState {
            val nowSeconds = System.currentTimeMillis() / 1_000L
            // A start in the past gives a delay of 0. Otherwise the delay is rounded down to whole
            // hours.
            val startDelayHours = ((card.startsAt - nowSeconds).coerceAtLeast(0L) / 3_600L).toInt()
            // A card stored with an expiry of 0 gives a negative difference, which is clamped to
            // 0. The editor then shows a zero duration, and asAnswers writes 0 again.
            val durationSeconds = (card.expiresAt - card.startsAt).coerceAtLeast(0L)
            val monthsSeconds = 30L * 24L * 3_600L
            val daysSeconds = 24L * 3_600L
            // For example, 35 days and 5 hours (3042000 seconds) gives 1 month, leaving 450000
            // seconds, then 5 days and 5 hours. Any remainder shorter than an hour is dropped.
            val months = (durationSeconds / monthsSeconds).toInt()
            val afterMonths = durationSeconds - months * monthsSeconds
            val days = (afterMonths / daysSeconds).toInt()
            val hours = ((afterMonths - days * daysSeconds) / 3_600L).toInt()
            return RecommendedCardEditorState(
                id = card.id,
                title = card.title,
                hero = card.hero,
                imageUrl = card.imageUrl,
                room = card.roomJid,
                languages = card.languages.ifEmpty { setOf("ar", "en", "de") },
                placements = card.placements.ifEmpty { setOf("rooms") },
                tabs = card.tabs.ifEmpty { setOf("joined", "saved", "discover") },
                startDelayHours = startDelayHours,
                durationMonths = months,
                durationDays = days,
                durationHours = hours,
                enabled = true
            )
        }
    }
}
