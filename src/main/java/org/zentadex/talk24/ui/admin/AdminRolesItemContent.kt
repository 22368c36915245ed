package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Content of one lazy-list row: a card for the permission at the given index,
 * wired to open the editor for it or delete it.
 */
internal class AdminRolesItemContent(
    private val items: List<PlatformAdminPermission>,
    private val viewModel: AdminRolesViewModel,
    private val editorState: MutableState<PlatformAdminPermission?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Keyed on item, so the lambda stays the same across recompositions until the row shows a
        // different permission.
        val onEdit = remember(item) { { editorState.value = item } }
        // Deletion goes by the item's JID, not by the row index.
        val onDelete = remember(viewModel, item) { { viewModel.delete(item.jid) } }
        AdminRoleCard(entry = item, onEdit = onEdit, onDelete = onDelete)
    }
}
