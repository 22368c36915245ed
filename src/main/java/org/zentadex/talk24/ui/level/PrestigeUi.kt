/*
 * Maps a user's level and an optional tier name to a color style, and draws prestige decorations
 * in Jetpack Compose. prestigeStyleFor is the central lookup: prestigeBubbleBrush and each public
 * composable call it, and when no usable tier is given it derives one from level thresholds in
 * tierForLevel. parsePrestigeFromHats pulls a level and a tier out of free-text hat strings,
 * giving values that can be passed to the other functions. shouldDecoratePrestige decides whether
 * a chat bubble gets a gradient at all. The badge and the profile sigil run endless alpha pulses
 * that get stronger and faster at high levels.
 */
package org.zentadex.talk24.ui.level

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R
import java.util.Locale
import kotlin.math.max

/**
 * Builds the color set for a level and tier. An explicit tier wins over the level: level 60 with
 * tier "GOLD" gives gold, not platinum. Any tier name outside the five listed, such as "diamond",
 * falls to the else branch and is reported as "bronze", not as the given text.
 */
fun prestigeStyleFor(level: Int, tier: String? = null): PrestigeStyle {
    // Levels below 1 are raised to 1, so level 0 or -5 is styled as level 1, which is bronze when
    // no tier is given.
    val safeLevel = level.coerceAtLeast(1)
    // Lowercasing with Locale.US keeps the matching the same on every device locale. A null, empty
    // or all-space tier falls back to the level-derived tier.
    val normalizedTier = tier
        ?.lowercase(Locale.US)
        ?.takeIf { it.isNotBlank() }
        ?: tierForLevel(safeLevel)

    return when (normalizedTier) {
        "silver" -> PrestigeStyle(
            level = safeLevel,
            tier = normalizedTier,
            labelRes = R.string.level_tier_silver,
            badgeStart = Color(0xFFE5E7EB),
            badgeEnd = Color(0xFF475569),
            accent = Color(0xFF0F172A),
            bubbleStart = Color(0xFF334155),
            bubbleEnd = Color(0xFF0F172A),
            textColor = Color(0xFFF8FAFC)
        )
        "gold" -> PrestigeStyle(
            level = safeLevel,
            tier = normalizedTier,
            labelRes = R.string.level_tier_gold,
            badgeStart = Color(0xFFFACC15),
            badgeEnd = Color(0xFF854D0E),
            accent = Color(0xFF713F12),
            bubbleStart = Color(0xFF713F12),
            bubbleEnd = Color(0xFF1E293B),
            textColor = Color(0xFFFFFBEB)
        )
        "platinum" -> PrestigeStyle(
            level = safeLevel,
            tier = normalizedTier,
            labelRes = R.string.level_tier_platinum,
            badgeStart = Color(0xFFA7F3D0),
            badgeEnd = Color(0xFF164E63),
            accent = Color(0xFF1E3A8A),
            bubbleStart = Color(0xFF164E63),
            bubbleEnd = Color(0xFF1E3A8A),
            textColor = Color(0xFFECFEFF)
        )
        "royal" -> PrestigeStyle(
            level = safeLevel,
            tier = normalizedTier,
            labelRes = R.string.level_tier_royal,
            badgeStart = Color(0xFFE879F9),
            badgeEnd = Color(0xFF831843),
            accent = Color(0xFF312E81),
            bubbleStart = Color(0xFF312E81),
            bubbleEnd = Color(0xFF831843),
            textColor = Color(0xFFFDF4FF)
        )
        "legendary" -> PrestigeStyle(
            level = safeLevel,
            tier = normalizedTier,
            labelRes = R.string.level_tier_legendary,
            badgeStart = Color(0xFFFBBF24),
            badgeEnd = Color(0xFF7C2D12),
            accent = Color(0xFF3B0764),
            bubbleStart = Color(0xFF2E1065),
            bubbleEnd = Color(0xFF7C2D12),
            textColor = Color(0xFFFFF7ED)
        )
        else -> PrestigeStyle(
            level = safeLevel,
            tier = "bronze",
            labelRes = R.string.level_tier_bronze,
            badgeStart = Color(0xFFF59E0B),
            badgeEnd = Color(0xFF92400E),
            accent = Color(0xFF4A2B16),
            bubbleStart = Color(0xFF4A2B16),
            bubbleEnd = Color(0xFF1F2937),
            textColor = Color(0xFFFFFBEB)
        )
    }
}

/**
 * Level 10 is the same point where tierForLevel moves from bronze to silver. Level 9 with a null
 * tier returns false. Bronze is not in the set, so "bronze" below level 10 also returns false. The
 * tier is lowercased but not trimmed, and the level is not clamped.
 */
fun shouldDecoratePrestige(level: Int, tier: String?): Boolean {
    val normalizedTier = tier?.lowercase(Locale.US).orEmpty()
    return level >= 10 || normalizedTier in setOf("silver", "gold", "platinum", "royal", "legendary")
}

/**
 * Returning null lets the caller keep its ordinary bubble background for undecorated users. For
 * the user's own messages the two bubble colors swap ends, so the gradient runs the other way. The
 * start color is slightly more opaque than the end.
 */
fun prestigeBubbleBrush(level: Int, tier: String?, isSentByMe: Boolean): Brush? {
    if (!shouldDecoratePrestige(level, tier)) return null
    val style = prestigeStyleFor(level, tier)
    val start = if (isSentByMe) style.bubbleEnd else style.bubbleStart
    val end = if (isSentByMe) style.bubbleStart else style.bubbleEnd
    return Brush.linearGradient(
        listOf(
            start.copy(alpha = 0.94f),
            end.copy(alpha = 0.9f)
        )
    )
}

/**
 * Scans the hats in order. The last hat that names a tier sets the tier, and the level is the
 * highest number found across all hats. For example, ["Gold", "lv 12", "prestige-30"] gives (30,
 * "gold"). An empty list gives (null, null).
 */
fun parsePrestigeFromHats(hats: List<String>): Pair<Int?, String?> {
    var level: Int? = null
    var tier: String? = null
    hats.forEach { rawHat ->
        val hat = rawHat.trim().lowercase(Locale.US)
        // Hats that are empty after trimming are skipped.
        if (hat.isBlank()) return@forEach
        // A tier hat still goes on to the number match below, so one hat can never set both values
        // by accident unless it also contains a keyword and digits.
        if (hat in setOf("bronze", "silver", "gold", "platinum", "royal", "legendary")) {
            tier = hat
        }
        // Picks up a number following "lv", "level", "xp" or "prestige" in the hat text.
        val match = Regex("(?:^|[^0-9])(?:lv|level|xp|prestige)[^0-9]*([0-9]{1,4})(?:$|[^0-9])")
            .find(hat)
        // Group 1 holds only the digits, so toIntOrNull cannot fail on text, but a hat without a
        // match leaves the level unchanged.
        val hatLevel = match?.groupValues?.getOrNull(1)?.toIntOrNull()
        if (hatLevel != null) {
            // Each match is compared with the running maximum, or with 1 for the first match, so
            // "lv0" on its own produces level 1, never 0.
            level = max(level ?: 1, hatLevel)
        }
    }
    return level to tier
}

/**
 * Draws a pill-shaped badge with a gradient fill, a pulsing border and a star mark beside the
 * level number. The animation thresholds use the raw level, not the tier, so a "legendary" tier at
 * level 5 still gets the slow pulse. The text shows the level as passed, so level 0 reads 0 even
 * though the style treats it as 1.
 */
@Composable
fun PrestigeBadge(
    level: Int,
    tier: String?,
    modifier: Modifier = Modifier,
    compact: Boolean = true
) {
    val style = prestigeStyleFor(level, tier)
    // A 999.dp radius is larger than half of any badge height, so the corners clamp into fully
    // round ends.
    val shape = RoundedCornerShape(999.dp)
    val transition = rememberInfiniteTransition(label = "prestige-pulse")
    // The border alpha swings from 0.28 to 0.52 over 1800 ms and back, because of the Reverse
    // mode. At level 50 and above it swings to 0.88 in 1100 ms.
    val alpha by transition.animateFloat(
        initialValue = 0.28f,
        targetValue = if (level >= 50) 0.88f else 0.52f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (level >= 50) 1100 else 1800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "prestige-pulse-alpha"
    )

    // Shadow, background and border come before padding, so they cover the whole badge, while the
    // padding only insets the mark and the text. From level 25 the border grows to 1.5.dp.
    Row(
        modifier = modifier
            .shadow(
                elevation = if (level >= 50) 8.dp else 4.dp,
                shape = shape,
                ambientColor = style.accent.copy(alpha = 0.36f),
                spotColor = style.accent.copy(alpha = 0.42f)
            )
            .background(
                brush = Brush.horizontalGradient(
                    listOf(style.badgeStart, style.badgeEnd)
                ),
                shape = shape
            )
            .border(
                width = if (level >= 25) 1.5.dp else 1.dp,
                color = style.accent.copy(alpha = alpha),
                shape = shape
            )
            .padding(
                horizontal = if (compact) 6.dp else 9.dp,
                vertical = if (compact) 2.dp else 5.dp
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        PrestigeMark(
            color = style.accent,
            modifier = Modifier.size(if (compact) 12.dp else 16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = stringResource(R.string.level_badge_short, level),
            color = style.textColor,
            fontSize = if (compact) 9.sp else 11.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

/**
 * Wraps any content in a faintly tinted, rounded card. It has no animation. At level 50 and above
 * the shadow elevation doubles, from 5.dp to 10.dp.
 */
@Composable
fun PrestigeNamePlate(
    level: Int,
    tier: String?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val style = prestigeStyleFor(level, tier)
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .shadow(
                elevation = if (level >= 50) 10.dp else 5.dp,
                shape = shape,
                ambientColor = style.accent.copy(alpha = 0.24f),
                spotColor = style.accent.copy(alpha = 0.3f)
            )
            .background(
                brush = Brush.linearGradient(
                    listOf(
                        style.badgeStart.copy(alpha = 0.12f),
                        style.badgeEnd.copy(alpha = 0.08f)
                    )
                ),
                shape = shape
            )
            .border(
                width = 1.dp,
                color = style.accent.copy(alpha = 0.28f),
                shape = shape
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}

/**
 * Shows the tier's localized name in its accent color. Unknown tier names show the bronze label,
 * because prestigeStyleFor falls back to bronze.
 */
@Composable
fun PrestigeTierLabel(
    level: Int,
    tier: String?,
    modifier: Modifier = Modifier
) {
    val style = prestigeStyleFor(level, tier)
    Text(
        text = stringResource(style.labelRes),
        modifier = modifier,
        color = style.accent,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}

/**
 * Large profile emblem with a glowing halo, a ring, eight ticks and a star, plus an optional
 * caption. Its faster, stronger pulse starts at level 75, not at 50 as in the badge.
 */
@Composable
fun PrestigeProfileSigil(
    level: Int,
    tier: String?,
    modifier: Modifier = Modifier,
    showLabel: Boolean = true
) {
    val style = prestigeStyleFor(level, tier)
    val transition = rememberInfiniteTransition(label = "prestige-profile-pulse")
    val pulse by transition.animateFloat(
        initialValue = 0.22f,
        targetValue = if (level >= 75) 0.86f else 0.54f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = if (level >= 75) 950 else 1700),
            repeatMode = RepeatMode.Reverse
        ),
        label = "prestige-profile-pulse-alpha"
    )

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The 4.dp padding shrinks the 86.dp box to a 78.dp drawing area, so the radius below is
        // 39.dp.
        Canvas(modifier = Modifier.size(86.dp).padding(4.dp)) {
            val radius = size.minDimension / 2f
            // The halo's center alpha follows the pulse: 0.34 + 0.22 × 0.18 ≈ 0.38 at the low
            // point, and about 0.49 at a pulse of 0.86.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(
                        style.accent.copy(alpha = 0.34f + pulse * 0.18f),
                        Color.Transparent
                    )
                ),
                radius = radius,
                center = center
            )
            drawCircle(
                color = style.badgeStart.copy(alpha = 0.22f),
                radius = radius * 0.8f,
                center = center
            )
            // The stroke width scales with the radius, so the ring keeps its proportions at any
            // size.
            drawCircle(
                color = style.accent.copy(alpha = 0.72f),
                radius = radius * 0.68f,
                center = center,
                style = Stroke(width = radius * 0.08f)
            )

            // Each tick is drawn once straight up, from 0.84 to 0.58 of the radius, and then
            // rotated about the center in 45° steps, giving eight evenly spaced ticks.
            repeat(8) { index ->
                rotate(index * 45f, center) {
                    drawLine(
                        color = style.accent.copy(alpha = 0.24f + pulse * 0.16f),
                        start = Offset(center.x, center.y - radius * 0.84f),
                        end = Offset(center.x, center.y - radius * 0.58f),
                        strokeWidth = radius * 0.05f
                    )
                }
            }

            // The ten vertices alternate outer and inner points to form a five-pointed star. They
            // are fractions of the width and height, so a non-square canvas would stretch the
            // star, unlike the circles, which use minDimension.
            val compass = Path().apply {
                moveTo(size.width * 0.5f, size.height * 0.18f)
                lineTo(size.width * 0.62f, size.height * 0.4f)
                lineTo(size.width * 0.86f, size.height * 0.45f)
                lineTo(size.width * 0.68f, size.height * 0.62f)
                lineTo(size.width * 0.72f, size.height * 0.86f)
                lineTo(size.width * 0.5f, size.height * 0.74f)
                lineTo(size.width * 0.28f, size.height * 0.86f)
                lineTo(size.width * 0.32f, size.height * 0.62f)
                lineTo(size.width * 0.14f, size.height * 0.45f)
                lineTo(size.width * 0.38f, size.height * 0.4f)
                close()
            }
            drawPath(
                path = compass,
                brush = Brush.linearGradient(
                    listOf(style.badgeStart, style.badgeEnd)
                )
            )
            // A small white dot above and left of center acts as a highlight on the star.
            drawCircle(
                color = Color.White.copy(alpha = 0.58f),
                radius = radius * 0.07f,
                center = Offset(center.x - radius * 0.12f, center.y - radius * 0.18f)
            )
        }

        // The caption combines the level number with the localized tier name in one formatted
        // string.
        if (showLabel) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.level_card_value, level, stringResource(style.labelRes)),
                modifier = Modifier.fillMaxWidth(),
                color = style.accent,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

/**
 * Small star-in-ring glyph used inside the badge. It takes its size from the caller's modifier and
 * its color from the style's accent.
 */
@Composable
private fun PrestigeMark(
    color: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        drawCircle(
            color = color.copy(alpha = 0.24f),
            radius = size.minDimension * 0.48f,
            center = center
        )
        // The ring sits inside the 0.48 halo, at 0.33 of the smaller side.
        drawCircle(
            color = color.copy(alpha = 0.72f),
            radius = size.minDimension * 0.33f,
            center = center,
            style = Stroke(width = size.minDimension * 0.09f)
        )
        val star = Path().apply {
            moveTo(size.width * 0.5f, size.height * 0.16f)
            lineTo(size.width * 0.64f, size.height * 0.42f)
            lineTo(size.width * 0.92f, size.height * 0.48f)
            lineTo(size.width * 0.7f, size.height * 0.66f)
            lineTo(size.width * 0.76f, size.height * 0.92f)
            lineTo(size.width * 0.5f, size.height * 0.78f)
            lineTo(size.width * 0.24f, size.height * 0.92f)
            lineTo(size.width * 0.3f, size.height * 0.66f)
            lineTo(size.width * 0.08f, size.height * 0.48f)
            lineTo(size.width * 0.36f, size.height * 0.42f)
            close()
        }
        drawPath(
            path = star,
            color = color
        )
        // Off-center highlight dot, matching the one on the profile sigil.
        drawCircle(
            color = Color.White.copy(alpha = 0.42f),
            radius = size.minDimension * 0.07f,
            center = Offset(size.width * 0.42f, size.height * 0.35f)
        )
    }
}

/**
 * The checks run from the highest threshold down, and the first true one wins. For example, 60
 * fails 100 and 75 but passes 50, giving "platinum". Putting a lower check first would capture
 * every higher level too.
 */
private fun tierForLevel(level: Int): String = when {
    level >= 100 -> "legendary"
    level >= 75 -> "royal"
    level >= 50 -> "platinum"
    level >= 25 -> "gold"
    level >= 10 -> "silver"
    else -> "bronze"
}
