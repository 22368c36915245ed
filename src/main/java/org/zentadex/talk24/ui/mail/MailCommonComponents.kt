/*
 * Wraps any content in a flat, rounded, translucent panel tinted from the current Material color
 * scheme, with an optional highlighted tint.
 */
package org.zentadex.talk24.ui.mail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GlassPanel(
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
    content: @Composable () -> Unit
) {
    // Highlighted panels use primaryContainer at 15% opacity, and all others use surfaceVariant at
    // 30%.
    val containerColor = if (highlighted) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.15f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
    }

    // With no border and zero tonal and shadow elevation, the translucent container color alone
    // sets the panel's look.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = containerColor,
        border = null,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // The caller's modifier applies only to the Surface, and the inner Box lets several
        // children stack inside it.
        Box(modifier = Modifier) {
            content()
        }
    }
}
