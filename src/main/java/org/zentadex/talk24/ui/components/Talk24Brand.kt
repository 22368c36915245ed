/*
 * Draws the app's brand pieces with Compose: a gradient badge, a gradient "Talk24" wordmark, and
 * two layouts that combine them. The header stacks a large pulsing badge over the wordmark and a
 * subtitle. The app bar title puts a small still badge beside either a given title or the
 * wordmark. Every gradient comes from brandColors, which reads primary, tertiary and secondary
 * from the current MaterialTheme, so the brand follows the active color scheme.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R

/**
 * Centred header: badge, an 18dp gap, the wordmark, then the subtitle in bold, centred and dimmed
 * to 72% of onSurfaceVariant.
 */
@Composable
fun Talk24BrandHeader(
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Talk24BrandMark(size = 100.dp, animate = true)
        Spacer(Modifier.height(18.dp))
        // The wordmark size is in sp, so 42 here renders at 42.sp and scales with the user's font
        // setting.
        Talk24Wordmark(size = 42)
        Text(
            text = subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 28.dp),
        )
    }
}

/**
 * Compact title for a top app bar, with the badge and text spaced 10dp apart.
 */
@Composable
fun Talk24AppBarTitle(
    modifier: Modifier = Modifier,
    title: String? = null,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Talk24BrandMark(size = 34.dp, animate = false)
        // A null, empty or whitespace-only title falls back to the 22sp wordmark, so the row never
        // shows a bare badge.
        if (!title.isNullOrBlank()) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge.copy(
                    brush = brandTextBrush(),
                    fontWeight = FontWeight.ExtraBold,
                ),
                maxLines = 1,
            )
        } else {
            Talk24Wordmark(size = 22)
        }
    }
}

/**
 * Layers a circular radial glow behind a rounded square filled with a linear gradient and the
 * brand icon, both scaled together.
 */
@Composable
fun Talk24BrandMark(
    size: Dp,
    modifier: Modifier = Modifier,
    animate: Boolean,
) {
    // The transition runs even when animate is false; its values are then ignored, not stopped.
    val transition = rememberInfiniteTransition(label = "talk24-brand-pulse")
    // With Reverse repeat, scale rises from 0.96 to 1.04 over 2200 ms and falls back over the next
    // 2200 ms, one 4400 ms cycle.
    val scale by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "talk24-brand-scale",
    )
    // Shares the scale's timing, so the glow brightens from 0.22 to 0.38 alpha exactly as the
    // badge grows.
    val glow by transition.animateFloat(
        initialValue = 0.22f,
        targetValue = 0.38f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2_200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "talk24-brand-glow",
    )
    // Still badges keep scale 1 and a fixed dimmer glow of 0.18, below the animated range.
    val animatedScale = if (animate) scale else 1f
    val glowAlpha = if (animate) glow else 0.18f
    val brushColors = brandColors()

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        // The glow fills the whole box, while the badge on top covers only 82% of it, so a ring of
        // glow shows around the edge.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    scaleX = animatedScale
                    scaleY = animatedScale
                }
                .alpha(glowAlpha)
                .background(
                    brush = Brush.radialGradient(colors = brushColors),
                    shape = CircleShape,
                ),
        )
        // Sizes are fractions of size: at 100dp the badge is 82dp with 26dp corners, and the icon
        // below is 56dp.
        Surface(
            shape = RoundedCornerShape(size = size * 0.26f),
            color = Color.Transparent,
            shadowElevation = if (animate) 10.dp else 2.dp,
            modifier = Modifier
                .size(size = size * 0.82f)
                .graphicsLayer {
                    scaleX = animatedScale
                    scaleY = animatedScale
                },
        ) {
            Box(
                modifier = Modifier.background(
                    brush = Brush.linearGradient(colors = brushColors),
                ),
                contentAlignment = Alignment.Center,
            ) {
                // Color.Unspecified leaves the drawable's own colors untinted; a null
                // contentDescription keeps it out of accessibility readouts.
                Icon(
                    painter = painterResource(R.drawable.ic_talk24_brand_mark),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(size = size * 0.56f),
                )
            }
        }
    }
}

@Composable
private fun Talk24Wordmark(
    size: Int,
) {
    Text(
        text = "Talk24",
        style = TextStyle(
            brush = brandTextBrush(),
            fontSize = size.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.sp,
        ),
        maxLines = 1,
    )
}

@Composable
private fun brandTextBrush(): Brush {
    return Brush.linearGradient(colors = brandColors())
}

/**
 * The color order sets the gradient's direction of change: primary first, then tertiary, then
 * secondary.
 */
@Composable
private fun brandColors(): List<Color> {
    return listOf(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.tertiary,
        MaterialTheme.colorScheme.secondary,
    )
}
