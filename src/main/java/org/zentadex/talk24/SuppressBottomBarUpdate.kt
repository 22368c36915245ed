package org.zentadex.talk24

import androidx.compose.runtime.MutableState

/**
 * Sync bottom bar suppression state with current route.
 */
internal fun updateSuppressBottomBar(
    currentRoute: String?,
    suppressBottomBarForContent: MutableState<Boolean>
) {
    // A null route counts as non-matching, so suppression is cleared.
    if (currentRoute?.startsWith("mix-channels") != true) {
        suppressBottomBarForContent.value = false
    }
}
