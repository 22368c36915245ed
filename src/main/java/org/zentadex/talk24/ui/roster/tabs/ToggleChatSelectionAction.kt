/*
 * Toggles this chat in the shared selection on every call, the same call SelectChatAction makes,
 * with no check for selection mode.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.OpenChatThread

internal class ToggleChatSelectionAction(
    private val chat: OpenChatThread,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() = toggleSelection(selectedIds, chat)
}
