/*
 * Groups one entry card's look: title resource, background brush, colors, icon and three effect
 * flags.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; the effect flags default to off.
 */
private data class EntryCardStyle(
    val titleRes: Int,
    val containerBrush: Brush,
    val contentColor: Color,
    val icon: ImageVector,
    val iconTint: Color,
    val hasPulse: Boolean = false,
    val hasGlow: Boolean = false,
    val isMetallic: Boolean = false
)
