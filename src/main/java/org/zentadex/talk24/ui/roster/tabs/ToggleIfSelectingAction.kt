/*
 * Toggles this chat's selection only while the selected set is non-empty, that is in selection
 * mode; with an empty selection, invoking it does nothing.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.OpenChatThread

internal class ToggleIfSelectingAction(
    private val chat: OpenChatThread,
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        if (selectedIds.value.isNotEmpty()) toggleSelection(selectedIds, chat)
    }
}
