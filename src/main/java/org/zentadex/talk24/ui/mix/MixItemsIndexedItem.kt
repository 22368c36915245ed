/*
 * Renders one block of a lazy list as a compact row and wires its edit, remove and reorder actions
 * to shared state. Each block's on-screen coordinates are stored in blockPositions under its id.
 * Edits set editingBlock. Reordering and removal change blocks, while items only supplies the
 * block shown at each index.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned

private class MixItemsIndexedItem(
    private val items: List<MixPostBlock>,
    private val blockPositions: SnapshotStateMap<String, LayoutCoordinates>,
    private val editingBlock: MutableState<MixPostBlock?>,
    private val blocks: SnapshotStateList<MixPostBlock>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val block: MixPostBlock = items[index]
        // Records where this block sits on screen
        val onPositioned: (LayoutCoordinates) -> Unit = remember(block) {
            { coordinates: LayoutCoordinates -> blockPositions[block.id] = coordinates }
        }
        val modifier: Modifier = Modifier.onGloballyPositioned(onPositioned)
        val onEdit: (MixPostBlock) -> Unit = remember {
            { edited: MixPostBlock -> editingBlock.value = edited }
        }
        val onRemove: (MixPostBlock) -> Unit = remember {
            { removed: MixPostBlock ->
                blocks.removeAll { it.id == removed.id }
                // Also drops the stored coordinates, so blockPositions keeps no entry for a
                // removed id.
                blockPositions.remove(removed.id)
            }
        }
        // Keyed on index so the lambda always captures the row's current position in blocks.
        val onMoveUp: () -> Unit = remember(index) {
            {
                if (index > 0) {
                    // Removes the block and reinserts it one slot earlier: index 3 moves to 2, and
                    // the old 2 shifts to 3.
                    blocks.add(index - 1, blocks.removeAt(index))
                }
            }
        }
        val onMoveDown: () -> Unit = remember(index) {
            {
                // The last block has no slot below it, so the call does nothing there.
                if (index < blocks.lastIndex) {
                    blocks.add(index + 1, blocks.removeAt(index))
                }
            }
        }
        BlockItemCompact(
            block,
            onEdit,
            onRemove,
            onMoveUp,
            onMoveDown,
            modifier,
        )
    }
}
