/*
 * Draws a small circular presence dot whose radial gradient runs from a base color at the center
 * to a glow color at the edge. Both colors come from parallel when chains with the same branch
 * order, so a change to one chain must be made in the other as well.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jivesoftware.smack.packet.Presence

@Composable
fun StatusIndicator(
    presenceType: Presence.Type,
    mode: Presence.Mode?,
    size: Dp = 12.dp,
    modifier: Modifier = Modifier
) {
    // Colore base (dot) e colore glow (outer) per effetto "emissivo"
    val baseColor = when {
        // Unavailable takes priority over any mode, and a null or unlisted mode falls through to
        // the same color as available.
        presenceType == Presence.Type.unavailable -> Color(0xFF9E9E9E)
        mode == Presence.Mode.available || mode == Presence.Mode.chat -> Color(0xFF4CAF50)
        mode == Presence.Mode.away || mode == Presence.Mode.xa -> Color(0xFFFFC107)
        mode == Presence.Mode.dnd -> Color(0xFFF44336)
        else -> Color(0xFF4CAF50)
    }

    val glowColor = when {
        presenceType == Presence.Type.unavailable -> Color(0xFF757575)
        mode == Presence.Mode.available || mode == Presence.Mode.chat -> Color(0xFF2E7D32)
        mode == Presence.Mode.away || mode == Presence.Mode.xa -> Color(0xFFFFA000)
        mode == Presence.Mode.dnd -> Color(0xFFD32F2F)
        else -> Color(0xFF2E7D32)
    }

    val brush = Brush.radialGradient(
        colors = listOf(baseColor, glowColor)
    )

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(brush)
            .border(1.dp, Color.White.copy(alpha = 0.8f), CircleShape)
    )
}
