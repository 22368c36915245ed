/*
 * Animates the list to the newest message, then resets the controller's new-messages counter.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import org.zentadex.talk24.ui.chat.effects.ChatScrollControllerState
import org.zentadex.talk24.ui.chat.models.MessageUiModel

internal suspend fun scrollToLastMessage(
  listState: LazyListState,
  scrollControllerState: ChatScrollControllerState,
  uiMessages: State<List<MessageUiModel>>,
) {
  val lastIndex = uiMessages.value.lastIndex
  listState.animateScrollToItem(lastIndex)
  // The counter is reset only after animateScrollToItem returns; if the scroll is cancelled, this
  // line is skipped and the count stays.
  scrollControllerState.newMessagesCount = 0
}
