/*
 * Toggles this chat in the shared selection on every call, even when nothing is selected yet,
 * unlike ChatClickAction.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.OpenChatThread

internal class SelectChatAction(
    private val chat: OpenChatThread,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() = toggleSelection(selectedIds, chat)
}
