/*
 * Bundles how an entry card looks: a title string resource, background brush, content and icon
 * colors, icon, corner shape, and optional visual effects.
 */
package org.zentadex.talk24.ui.chat.messages

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The three effect flags default to false, so a style enables only the effects it names.
 */
data class EntryCardStyle(
    val titleRes: Int,
    val containerBrush: Brush,
    val contentColor: Color,
    val icon: ImageVector,
    val iconTint: Color,
    val shape: RoundedCornerShape,
    val hasPulse: Boolean = false,
    val hasGlow: Boolean = false,
    val isMetallic: Boolean = false
)
