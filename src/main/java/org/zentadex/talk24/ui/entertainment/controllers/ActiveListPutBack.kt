package org.zentadex.talk24.ui.entertainment.controllers

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Puts an entry removed for a cancel that then failed back at the front of the list, unless the
 * list already holds an entry that [sameId] matches (a newer one from a refresh). A null entry
 * (nothing was removed) changes nothing.
 */
internal fun <T> MutableStateFlow<List<T>>.putBackCancelled(entry: T?, sameId: (T) -> Boolean) {
    val current = value
    if (entry != null && current.none(sameId)) {
        value = listOf(entry) + current
    }
}
