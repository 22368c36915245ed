package org.zentadex.talk24.ui.call

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consuming each change keeps outer gesture handlers from also acting on this drag.
 */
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
        // Width and height are read on every event, so clamping follows the latest measured size.
        minimizedX.floatValue = clampX(
            marginPx = marginPx,
            screenWidthPx = screenWidthPx,
            x = minimizedX.floatValue + dragAmount.x,
            widthPx = minimizedWidthPx.floatValue,
        )
        minimizedY.floatValue = clampY(
            marginPx = marginPx,
            screenHeightPx = screenHeightPx,
            y = minimizedY.floatValue + dragAmount.y,
            heightPx = minimizedHeightPx.floatValue,
        )
    }
}
