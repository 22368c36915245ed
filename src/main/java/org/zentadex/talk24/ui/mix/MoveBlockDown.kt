/*
 * Moves the block at an index fixed at construction one place down; at the last index nothing
 * changes.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.snapshots.SnapshotStateList

private class MoveBlockDown(
    private val index: Int,
    private val blocks: SnapshotStateList<MixPostBlock>,
) : () -> Unit {
    override fun invoke() {
        if (index < blocks.lastIndex) {
            val block = blocks.removeAt(index)
            blocks.add(index + 1, block)
        }
    }
}
