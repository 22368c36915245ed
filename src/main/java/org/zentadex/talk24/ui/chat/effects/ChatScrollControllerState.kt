/*
 * Groups chat scroll state: three caller-owned MutableState holders plus a new-message counter
 * kept as Compose snapshot state.
 */
package org.zentadex.talk24.ui.chat.effects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Helper class to keep scroll-related state in Composable context.
 */
class ChatScrollControllerState(
    val hasScrolledToUnread: MutableState<Boolean>,
    val hasScrolledToTarget: MutableState<Boolean>,
    val lastKnownMessageId: MutableState<String?>,
    initialNewMessagesCount: Int = 0
) {
    /**
     * Seeded only once from the constructor argument, and later writes recompose its readers.
     */
    var newMessagesCount by mutableIntStateOf(initialNewMessagesCount)
}
