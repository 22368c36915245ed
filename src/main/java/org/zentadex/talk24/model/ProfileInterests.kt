/*
 * Keeps a fixed catalogue of profile interests and turns raw id input into a valid, bounded
 * selection, so callers can pass unfiltered user or stored ids to normalize.
 */
package org.zentadex.talk24.model

import org.zentadex.talk24.R

object ProfileInterests {

    /**
     * The order here is the order getAll returns; every id is lowercase, which matters because
     * normalize lowercases input before matching.
     */
    private val all = listOf(
        ProfileInterest("art", R.string.interest_art),
        ProfileInterest("music", R.string.interest_music),
        ProfileInterest("fashion", R.string.interest_fashion),
        ProfileInterest("friendship", R.string.interest_friendship),
        ProfileInterest("relationships", R.string.interest_relationships),
        ProfileInterest("sports", R.string.interest_sports),
        ProfileInterest("astrology", R.string.interest_astrology),
        ProfileInterest("travel", R.string.interest_travel),
        ProfileInterest("gaming", R.string.interest_gaming),
        ProfileInterest("movies", R.string.interest_movies),
        ProfileInterest("books", R.string.interest_books),
        ProfileInterest("technology", R.string.interest_technology),
        ProfileInterest("food", R.string.interest_food),
        ProfileInterest("fitness", R.string.interest_fitness),
        ProfileInterest("business", R.string.interest_business),
        ProfileInterest("education", R.string.interest_education),
        ProfileInterest("photography", R.string.interest_photography),
        ProfileInterest("languages", R.string.interest_languages),
        ProfileInterest("pets", R.string.interest_pets),
        ProfileInterest("news", R.string.interest_news),
    )

    fun getAll(): List<ProfileInterest> = all

    /**
     * With more than five valid ids, only the first five distinct ones in input order survive.
     */
    const val MAX_SELECTION = 5

    /** Trims and lowercases the ids, keeps only known ones without duplicates, at most [MAX_SELECTION]. */
    fun normalize(ids: Iterable<String>): List<String> {
        // The set gives quick membership checks and is rebuilt on every call.
        val allowed = all.map { it.id }.toSet()
        // Example: [" Music ", "MUSIC", "x", "art"] becomes ["music", "art"]: both music ids are
        // trimmed and lowercased, the unknown "x" is dropped and the duplicate is kept once.
        return ids
            .map { it.trim().lowercase() }
            .filter { it in allowed }
            .distinct()
            .take(MAX_SELECTION)
    }
}
