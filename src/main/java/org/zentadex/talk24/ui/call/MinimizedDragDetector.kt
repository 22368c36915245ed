/*
 * Drags the minimized overlay card by each pointer delta and keeps it on screen through the shared
 * clamp helpers. Its position lives in caller-owned states, and the size states are read fresh on
 * every event, so clamping follows the latest measured card size.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMinimizedDrag(
    marginPx: Float,
    screenWidthPx: Float,
    screenHeightPx: Float,
    minimizedX: MutableFloatState,
    minimizedWidthPx: MutableFloatState,
    minimizedY: MutableFloatState,
    minimizedHeightPx: MutableFloatState,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Each axis is clamped on its own, so hitting a horizontal edge does not block vertical
        // movement.
        minimizedX.floatValue = clampOverlayX(
            marginPx = marginPx,
            screenWidthPx = screenWidthPx,
            offsetX = minimizedX.floatValue + dragAmount.x,
            cardWidthPx = minimizedWidthPx.floatValue,
        )
        minimizedY.floatValue = clampOverlayY(
            marginPx = marginPx,
            screenHeightPx = screenHeightPx,
            offsetY = minimizedY.floatValue + dragAmount.y,
            cardHeightPx = minimizedHeightPx.floatValue,
        )
    }
}
