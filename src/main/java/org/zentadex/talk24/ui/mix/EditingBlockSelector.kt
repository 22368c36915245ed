/*
 * Marks the given block as the one being edited by storing it in shared state.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.MutableState

private class EditingBlockSelector(
    private val editingBlockState: MutableState<MixPostBlock?>,
) : (MixPostBlock) -> Unit {
    override fun invoke(block: MixPostBlock) {
        editingBlockState.value = block
    }
}
