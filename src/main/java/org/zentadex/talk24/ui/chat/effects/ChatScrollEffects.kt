package org.zentadex.talk24.ui.chat.effects

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.ui.chat.models.MessageUiModel

/** The chat screen's scroll bookkeeping, kept across recompositions. */
@Composable
fun rememberChatScrollControllerState(): ChatScrollControllerState = remember {
    ChatScrollControllerState(mutableStateOf(false), mutableStateOf(false), mutableStateOf(null))
}

/**
 * Scrolls the list: once to targetMessageId when it is loaded (then reports it to onTargetReached
 * for highlighting), else once to the first unread message, else to the bottom on open. Later,
 * a new last message scrolls down when the list is at the bottom or the message is our own, and
 * otherwise counts into newMessagesCount.
 */
@Composable
fun ChatMessageScrollEffect(
    messages: List<MessageUiModel>,
    listState: LazyListState,
    targetMessageId: Long?,
    state: ChatScrollControllerState,
    onTargetReached: (Long) -> Unit,
) {
    val last = messages.lastOrNull()?.message
    val lastKey = last?.let(::messageKey)
    LaunchedEffect(lastKey, messages.size, targetMessageId) {
        if (messages.isEmpty()) return@LaunchedEffect
        if (targetMessageId != null && !state.hasScrolledToTarget.value) {
            val index = messages.indexOfFirst { it.message.id == targetMessageId }
            if (index >= 0) {
                state.hasScrolledToTarget.value = true
                state.lastKnownMessageId.value = lastKey
                listState.scrollToItem(index)
                onTargetReached(targetMessageId)
                return@LaunchedEffect
            }
        }
        val previous = state.lastKnownMessageId.value
        state.lastKnownMessageId.value = lastKey
        if (!state.hasScrolledToUnread.value) {
            state.hasScrolledToUnread.value = true
            val unread = messages.indexOfFirst { it.isFirstUnread }
            listState.scrollToItem(if (unread >= 0) unread else messages.lastIndex)
            return@LaunchedEffect
        }
        if (previous == lastKey) return@LaunchedEffect
        // Judged by the last message before this change, since several may come at once (a history page).
        val before = messages.indexOfLast { messageKey(it.message) == previous }
        val atBottom = (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0) >= before - 1
        if (atBottom || last?.isSentByMe == true) {
            // At once: an animated scroll stops halfway when the next message restarts this effect.
            listState.scrollToItem(messages.lastIndex)
            state.newMessagesCount = 0
        } else {
            state.newMessagesCount += 1
        }
    }
}

/** A message's identity for the scroll bookkeeping: its stanza id, else its row id and time. */
private fun messageKey(message: ChatMessage): String = message.stanzaId ?: "${message.id}-${message.timestamp}"

/** Clears the new-message count once the scroll-to-bottom button is gone (the bottom is in view). */
@Composable
fun ChatScrollToBottomResetEffect(showScrollToBottom: Boolean, state: ChatScrollControllerState) {
    LaunchedEffect(showScrollToBottom) {
        if (!showScrollToBottom) state.newMessagesCount = 0
    }
}

/** Asks for older history (MAM) whenever the top of the list comes into view. */
@Composable
fun ChatHistoryPaginationEffect(
    listState: LazyListState,
    messages: List<MessageUiModel>,
    loadMoreHistory: () -> Unit,
) {
    LaunchedEffect(listState, messages.isNotEmpty()) {
        if (messages.isEmpty()) return@LaunchedEffect
        snapshotFlow { listState.firstVisibleItemIndex }
            .distinctUntilChanged()
            .filter { it == 0 && listState.layoutInfo.totalItemsCount > 0 }
            .collect { loadMoreHistory() }
    }
}
