/*
 * Immutable settings for a room floating stack: layout flags, an item height cap, keyboard
 * visibility and a visible item count.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
data class RoomFloatingStackScope(
    val compact: Boolean,
    val maxItemHeight: Dp,
    val dense: Boolean,
    val keyboardVisible: Boolean,
    val visibleItemCount: Int,
)
