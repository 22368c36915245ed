/*
 * Animates the given pager to page index 0, suspending until done.
 */
package org.zentadex.talk24.ui.roster

import androidx.compose.foundation.pager.PagerState

internal suspend fun rosterScreen3ScrollToPage0(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
