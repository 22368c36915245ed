/*
 * Deletes a block from the list and drops its recorded position, so the position map keeps no ids
 * for blocks that are gone.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

private class BlockRemover(
    private val blocks: SnapshotStateList<MixPostBlock>,
    private val blockPositions: SnapshotStateMap<String, Pair<Offset, IntSize>>,
) : (MixPostBlock) -> Unit {
    override fun invoke(block: MixPostBlock) {
        blocks.remove(block)
        blockPositions.remove(block.id)
    }
}
