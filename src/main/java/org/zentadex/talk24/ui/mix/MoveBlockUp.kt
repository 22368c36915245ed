/*
 * Moves the block at an index fixed at construction one place up; at index 0 nothing changes.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.snapshots.SnapshotStateList

private class MoveBlockUp(
    private val index: Int,
    private val blocks: SnapshotStateList<MixPostBlock>,
) : () -> Unit {
    override fun invoke() {
        if (index > 0) {
            val block = blocks.removeAt(index)
            blocks.add(index - 1, block)
        }
    }
}
