/*
 * Draws two pieces of profile UI with Compose. UserDetailsHero stacks an avatar with a glowing
 * halo, the names, an optional prestige row and an optional status pill over a gradient card.
 * SoftDetailsPanel wraps caller content under an icon-and-title header. The two functions share no
 * state. In the hero, a single infinite transition produces `pulse`, and both of its Canvases read
 * it, so the card glow and the halo brighten and dim in step.
 */
package org.zentadex.talk24.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.ui.level.PrestigeBadge
import org.zentadex.talk24.ui.level.PrestigeProfileSigil
import org.zentadex.talk24.ui.level.PrestigeTierLabel

/**
 * Each optional section depends on one input. The presence badge appears only for an available
 * type, the prestige row only for a non-null level, and the status pill only for non-blank text.
 * The username is clickable only when onClick is given. The accent default is read from the theme
 * at the call site.
 */
@Composable
fun UserDetailsHero(
    displayName: String,
    username: String,
    avatar: ByteArray?,
    type: Presence.Type?,
    mode: Presence.Mode?,
    level: Int?,
    tier: String?,
    modifier: Modifier = Modifier,
    status: String? = null,
    icon: ImageVector = Icons.Default.Person,
    accent: Color = MaterialTheme.colorScheme.primary,
    onClick: (() -> Unit)? = null,
) {
    val transition = rememberInfiniteTransition(label = "user-details-hero")
    // Animates from 0.24 to 0.72 over 1800 ms and then reverses, so one full bright-dim cycle
    // takes 3600 ms. The canvases keep redrawing for as long as this composable stays in
    // composition.
    val pulse by transition.animateFloat(
        initialValue = 0.24f,
        targetValue = 0.72f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1800),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "user-details-glow",
    )
    // Colors are read here because the Canvas draw lambdas below are not composable and cannot
    // read MaterialTheme themselves.
    val primary = MaterialTheme.colorScheme.primary
    val tertiary = MaterialTheme.colorScheme.tertiary
    val surface = MaterialTheme.colorScheme.surface

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(
                Brush.linearGradient(
                    listOf(
                        primary.copy(alpha = 0.18f),
                        tertiary.copy(alpha = 0.10f),
                        surface.copy(alpha = 0.78f),
                    ),
                ),
            ),
    ) {
        // matchParentSize sizes this canvas to the Box only after the Column has been measured.
        // The decoration therefore never changes the card's size, and the Column, declared later,
        // draws on top of it.
        Canvas(Modifier.matchParentSize()) {
            val w = size.width
            val h = size.height
            // Alpha follows the pulse. At 0.24 it is 0.12 + 0.0192 = 0.1392, and at 0.72 it is
            // 0.1776. The center sits near the top-left corner, so most of the circle falls
            // outside the card and the rounded clip cuts it off.
            drawCircle(
                color = primary.copy(alpha = 0.12f + pulse * 0.08f),
                radius = w * 0.42f,
                center = Offset(w * 0.08f, h * 0.02f),
            )
            // This second circle has a fixed alpha, so only the top-left glow pulses.
            drawCircle(
                color = tertiary.copy(alpha = 0.10f),
                radius = w * 0.36f,
                center = Offset(w * 0.95f, h * 0.12f),
            )
            // The path is open and is only stroked. It starts at (0.70w, 0.08h), bends out to
            // (0.98w, 0.42h) near the right edge, then curves back inward to end at (0.62w,
            // 0.68h).
            val wavePath = Path().apply {
                moveTo(w * 0.70f, h * 0.08f)
                cubicTo(w * 0.86f, h * 0.10f, w * 0.90f, h * 0.30f, w * 0.98f, h * 0.42f)
                cubicTo(w * 0.78f, h * 0.36f, w * 0.78f, h * 0.62f, w * 0.62f, h * 0.68f)
            }
            // The stroke width is given in dp and converted to pixels, so the line keeps the same
            // thickness across screen densities.
            drawPath(
                wavePath,
                color = primary.copy(alpha = 0.16f),
                style = Stroke(width = 5.dp.toPx()),
            )
        }

        Column(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // The halo canvas is 132 dp and the avatar is 106 dp. The outer ring's radius is
                // 0.48 × 132 = 63.36 dp, about 10 dp past the avatar's 53 dp half-width. The inner
                // ring's radius is 0.38 × 132 = 50.16 dp.
                Canvas(Modifier.size(132.dp)) {
                    // Alpha ranges from 0.16 + 0.024 = 0.184 up to 0.16 + 0.072 = 0.232 as the
                    // pulse moves.
                    drawCircle(
                        color = primary.copy(alpha = 0.16f + pulse * 0.10f),
                        radius = size.minDimension * 0.48f,
                    )
                    drawCircle(
                        color = tertiary.copy(alpha = 0.14f),
                        radius = size.minDimension * 0.38f,
                    )
                }
                AvatarImage(
                    bytes = avatar,
                    name = displayName,
                    size = 106.dp,
                )
                // Only the available type shows a badge; any other type, or null, shows nothing.
                // The badge is pinned to the bottom-end of the 132 dp halo box and inset by 14 dp.
                // The mode is passed through as given.
                if (type == Presence.Type.available) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(14.dp),
                        shape = CircleShape,
                        color = surface.copy(alpha = 0.92f),
                        shadowElevation = 7.dp,
                    ) {
                        Box(Modifier.padding(5.dp)) {
                            StatusIndicator(
                                presenceType = Presence.Type.available,
                                mode = mode,
                                size = 16.dp,
                            )
                        }
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // Long display names wrap to at most two lines and then end in an ellipsis.
            Text(
                text = displayName,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Black,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // When onClick is null, a plain Modifier is used, so the text gets no click handling
            // or ripple.
            Text(
                text = username,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
            )

            // The tier may be null and is passed unchanged to all three prestige composables,
            // together with the same level.
            if (level != null) {
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PrestigeProfileSigil(level, tier, Modifier.width(98.dp), false)
                    Spacer(Modifier.width(10.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        PrestigeBadge(level, tier, Modifier, false)
                        Spacer(Modifier.height(6.dp))
                        PrestigeTierLabel(level = level, tier = tier)
                    }
                }
            }

            // isNullOrBlank lets `status` be used as a non-null String in the Text below.
            if (!status.isNullOrBlank()) {
                Spacer(Modifier.height(14.dp))
                // A 999 dp corner radius is larger than half of any realistic pill height, so both
                // ends come out fully rounded.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = accent.copy(alpha = 0.14f),
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon has no content description because the status text next to it
                        // carries the meaning.
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = accent,
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(
                            text = status,
                            style = MaterialTheme.typography.labelMedium,
                            color = accent,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds a rounded, translucent card with a header made of a circled icon and a title, followed by
 * a 14 dp gap. Whatever `content` emits is placed in the same Column, so several children stack
 * vertically and align to the start.
 */
@Composable
fun SoftDetailsPanel(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        shadowElevation = 3.dp,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                ) {
                    // 8 dp of padding around the 18 dp icon makes the tinted circle behind it 34
                    // dp across.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier
                            .padding(8.dp)
                            .size(18.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Black,
                )
            }
            Spacer(Modifier.height(14.dp))
            // Content is called last, so it always renders below the header and never beside it.
            content()
        }
    }
}
