/*
 * Moves the expanded overlay card by each drag delta and stores the clamped position back into
 * caller-owned Compose states. The width and height states are read again on every drag event, so
 * clamping always uses whatever size was last stored there.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectExpandedDrag(
    marginPx: Float,
    screenWidthPx: Float,
    screenHeightPx: Float,
    expandedX: MutableFloatState,
    expandedWidthPx: MutableFloatState,
    expandedY: MutableFloatState,
    expandedHeightPx: MutableFloatState,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // X and Y are clamped separately, so a card pushed against one edge can still slide along
        // the other axis.
        expandedX.floatValue = clampOverlayX(
            marginPx = marginPx,
            screenWidthPx = screenWidthPx,
            offsetX = expandedX.floatValue + dragAmount.x,
            cardWidthPx = expandedWidthPx.floatValue,
        )
        expandedY.floatValue = clampOverlayY(
            marginPx = marginPx,
            screenHeightPx = screenHeightPx,
            offsetY = expandedY.floatValue + dragAmount.y,
            cardHeightPx = expandedHeightPx.floatValue,
        )
    }
}
