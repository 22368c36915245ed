/*
 * Empties the shared chat selection when invoked, through clearSelection on the given state.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.runtime.MutableState

internal class ClearSelectionAction(
    private val selectedIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() = clearSelection(selectedIds)
}
