package org.zentadex.talk24.ui.roster.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * A menu icon on a small rounded tile tinted with [color]: a translucent gradient of the color
 * with a faint border, and the icon itself in the full color.
 */
@Composable
fun GlassyIcon(icon: ImageVector, color: Color) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        modifier = Modifier
            .size(34.dp)
            .background(
                Brush.linearGradient(listOf(color.copy(alpha = 0.28f), color.copy(alpha = 0.10f))),
                shape
            )
            .border(1.dp, color.copy(alpha = 0.35f), shape),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(20.dp))
    }
}
