/*
 * Scrolls the list to the item of the current search match.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

internal suspend fun scrollToSearchMatch(
  listState: LazyListState,
  searchResults: List<Int>,
  currentSearchMatchIndexState: MutableIntState,
) {
  // searchResults holds item indices, for example a state of 1 with results [4, 9] scrolls to item
  // 9.
  val targetIndex = searchResults[currentSearchMatchIndexState.intValue]
  listState.animateScrollToItem(targetIndex)
}
