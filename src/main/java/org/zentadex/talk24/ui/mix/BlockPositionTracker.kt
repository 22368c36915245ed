/*
 * Records each block's window position and size under its id whenever layout reports coordinates,
 * replacing any earlier entry so the map keeps only the latest layout.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.IntSize

private class BlockPositionTracker(
    private val blockPositions: SnapshotStateMap<String, Pair<Offset, IntSize>>,
    private val block: MixPostBlock,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        blockPositions[block.id] = coordinates.positionInWindow() to coordinates.size
    }
}
