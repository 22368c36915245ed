/*
 * Renders a slot-machine card in Compose from a list of symbol strings and a spinning flag, plus a
 * separate banner for the last result and its points. Slot777Machine normalizes the symbols,
 * derives a tier from them, and drives three looping animations from one infinite transition. It
 * lays out a 3×3 grid of reel faces, each filled through slot777VisualSymbol by row and reel, and
 * draws a payline overlay on top of that grid. While spinning, every face shows a placeholder.
 * Otherwise Slot777Symbol maps each string to a Canvas-drawn figure, falling back to text. The
 * tier's accent colour and winning state tint the badge, the subtitle and the centre payline.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlin.math.PI
import org.zentadex.talk24.R

/**
 * Entry point for the machine card, recomposed by the caller whenever the symbols or the spinning
 * flag change; all animation state lives in the transition remembered here.
 */
@Composable
fun Slot777Machine(symbols: List<String>, spinning: Boolean, modifier: Modifier = Modifier) {
    // The grid and the tier both read the normalized list, so raw input never reaches the reel
    // faces directly.
    val visualSymbols = normalizeSlotSymbols(symbols)
    // The tier is recomputed on every recomposition from the normalized symbols and the spinning
    // flag; its accent, labelRes and isWinning feed the badge, the subtitle and the payline
    // colour.
    val tier = slot777Tier(visualSymbols, spinning)
    // One transition hosts all three animations, so they keep running whether or not the reels
    // spin; each value is applied only where its condition holds.
    val transition = rememberInfiniteTransition(label = "slot777_reels")
    // Reverses between 0.72 and 1 every 760 ms, a full breath of 1520 ms; it is read only while
    // spinning, to dim the reel faces.
    val pulse by transition.animateFloat(
        initialValue = 0.72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(760), RepeatMode.Reverse),
        label = "slot777_reel_pulse"
    )
    // Restarts from -0.18 to 1.18, so the shine band, about 0.24 of the width, begins mostly left
    // of the card and ends fully past its right edge before jumping back.
    val machineShine by transition.animateFloat(
        initialValue = -0.18f,
        targetValue = 1.18f,
        animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Restart),
        label = "slot777_machine_shine"
    )
    // Oscillates the badge between 96% and 104% size every 680 ms; it is applied only when the
    // tier reports a win.
    val winScale by transition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(tween(680), RepeatMode.Reverse),
        label = "slot777_win_scale"
    )
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(26.dp),
        color = Color(0xFF080B1F),
        tonalElevation = 4.dp
    ) {
        // The gradient and the 12 dp padding sit inside the Surface, so the decorative Canvas
        // below fills the padded box, not the raw Surface.
        Box(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF111827),
                            Color(0xFF312E81),
                            Color(0xFFBE185D),
                            Color(0xFFF97316)
                        )
                    )
                )
                .padding(12.dp)
        ) {
            // Declared before the Column, so the Box draws these circles and the shine beneath all
            // text and reels.
            Canvas(modifier = Modifier.matchParentSize()) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.10f),
                    radius = size.width * 0.24f,
                    center = Offset(x = size.width * 0.08f, y = size.height * 0.15f)
                )
                drawCircle(
                    color = Color(0xFF22D3EE).copy(alpha = 0.18f),
                    radius = size.width * 0.18f,
                    center = Offset(x = size.width * 0.88f, y = size.height * 0.20f)
                )
                drawCircle(
                    color = Color(0xFFFACC15).copy(alpha = 0.22f),
                    radius = size.width * 0.20f,
                    center = Offset(x = size.width * 0.92f, y = size.height * 0.86f)
                )
                // The shine is a diagonal transparent-white-transparent gradient whose start x
                // tracks machineShine. For example, at 0.5 it runs from 0.5 to 0.74 of the width,
                // so the bright band sweeps left to right.
                drawRoundRect(
                    brush = Brush.linearGradient(
                        colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.20f), Color.Transparent),
                        start = Offset(size.width * machineShine, 0f),
                        end = Offset(size.width * (machineShine + 0.24f), size.height)
                    ),
                    topLeft = Offset.Zero,
                    size = size,
                    cornerRadius = CornerRadius(32f, 32f)
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The scale is applied in a graphics layer, so the pulse changes only how the
                    // badge is drawn, not its measured size, and the title column beside it does
                    // not shift.
                    Slot777JackpotBadge(
                        tier = tier,
                        modifier = Modifier.graphicsLayer {
                            // winScale is read inside the layer block, so its changes can update
                            // the layer's scale without recomposing the Row; losing tiers stay at
                            // exactly 1.
                            val scale = if (tier.isWinning) winScale else 1f
                            scaleX = scale
                            scaleY = scale
                        }
                    )
                    // The weight lets title and tier label take the width left after the 54 dp
                    // badge, and both ellipsize at one line.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text(
                            text = stringResource(R.string.slot_777_machine_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Black,
                            color = Color.White,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        Text(
                            text = stringResource(tier.labelRes),
                            style = MaterialTheme.typography.labelSmall,
                            color = tier.accent.copy(alpha = 0.96f),
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The status line only switches between two string resources on the spinning flag;
                // it shows no symbol data.
                Text(
                    text = stringResource(if (spinning) R.string.slot_777_reels_waiting_short else R.string.slot_777_server_result),
                    style = MaterialTheme.typography.labelLarge,
                    color = Color(0xFFFDE68A),
                    fontWeight = FontWeight.Black
                )
                // This translucent inner Surface frames the grid; its Box holds both the reel
                // Column and the overlay, so the overlay matches the grid's padded area.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(22.dp),
                    color = Color(0xFF020617).copy(alpha = 0.60f),
                    tonalElevation = 0.dp,
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.16f))
                ) {
                    Box(modifier = Modifier.padding(8.dp)) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Three rows by three reels gives nine faces; row index 1 is the
                            // centre payline row, which gets the highlighted, taller style.
                            repeat(3) { row ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    repeat(3) { reel ->
                                        val centerRow = row == 1
                                        // The symbol is chosen per cell from the normalized list
                                        // by row and reel, so each of the nine faces can show a
                                        // different entry.
                                        val symbol = slot777VisualSymbol(visualSymbols, row, reel)
                                        // Brightness staggers the pulse diagonally by 0.04 per
                                        // step of row plus reel. For example, with pulse at 0.72
                                        // the bottom-right face (2+2) gets 0.72 - 0.16 = 0.56.
                                        // Once not spinning, every face is fully bright.
                                        Slot777ReelFace(
                                            symbol = symbol,
                                            spinning = spinning,
                                            highlighted = centerRow,
                                            brightness = if (spinning) (pulse - ((row + reel) * 0.04f)).coerceIn(0.48f, 1f) else 1f,
                                            modifier = Modifier.weight(1f)
                                        )
                                    }
                                }
                            }
                        }
                        // Declared after the grid in the same Box, so the three paylines are drawn
                        // over the reel faces.
                        Slot777PaylineOverlay(
                            spinning = spinning,
                            tier = tier,
                            modifier = Modifier.matchParentSize()
                        )
                    }
                }
                // Legend chips: the yellow one labels the centre path, and the cyan one shares its
                // colour with the top-left to bottom-right diagonal in the overlay.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Slot777PathChip(Color(0xFFFACC15), stringResource(R.string.slot_777_center_path))
                    Slot777PathChip(Color(0xFF22D3EE), stringResource(R.string.slot_777_bonus_paths))
                }
            }
        }
    }
}

/**
 * One reel cell; highlighted (centre row) raises height, corner radius, padding, border and
 * shadow, and brightness scales only the background alpha.
 */
@Composable
private fun Slot777ReelFace(
    symbol: String,
    spinning: Boolean,
    highlighted: Boolean,
    brightness: Float,
    modifier: Modifier = Modifier
) {
    // Centre-row cards are 20 dp taller, so the middle row stands out and the horizontal payline
    // at half height crosses it.
    val cardHeight = if (highlighted) 76.dp else 56.dp
    // The highlighted background uses brightness as its alpha directly, while others use 0.58 ×
    // brightness. For example, brightness 0.56 gives about 0.32 alpha on an outer card.
    Surface(
        modifier = modifier.height(cardHeight),
        shape = RoundedCornerShape(if (highlighted) 18.dp else 14.dp),
        color = if (highlighted) Color(0xFFFFFBEB).copy(alpha = brightness) else Color.White.copy(alpha = 0.58f * brightness),
        tonalElevation = 0.dp,
        shadowElevation = if (highlighted) 7.dp else 1.dp,
        border = BorderStroke(if (highlighted) 1.5.dp else 1.dp, if (highlighted) Color(0xFFFACC15).copy(alpha = 0.78f) else Color.White.copy(alpha = 0.18f))
    ) {
        Box(
            modifier = Modifier.padding(if (highlighted) 7.dp else 5.dp),
            contentAlignment = Alignment.Center
        ) {
            // Reels show a placeholder until the spin result arrives.
            if (spinning) {
                // The placeholder frame is inset 16% horizontally and 20% vertically, so it sits
                // centred behind the question mark drawn next.
                Canvas(modifier = Modifier.matchParentSize()) {
                    drawRoundRect(
                        color = if (highlighted) Color(0xFFF59E0B).copy(alpha = 0.55f) else Color.White.copy(alpha = 0.18f),
                        topLeft = Offset(size.width * 0.16f, size.height * 0.20f),
                        size = Size(size.width * 0.68f, size.height * 0.60f),
                        cornerRadius = CornerRadius(18f, 18f),
                        style = Stroke(width = if (highlighted) 7f else 4f)
                    )
                }
                // Drawn after the Canvas in the same Box, so the "?" appears on top of the
                // placeholder frame.
                Text(
                    text = "?",
                    style = if (highlighted) MaterialTheme.typography.headlineLarge else MaterialTheme.typography.titleLarge,
                    color = Color(0xFF92400E).copy(alpha = if (highlighted) 1f else 0.56f),
                    fontWeight = FontWeight.Black
                )
            } else {
                // The highlighted flag is passed as Slot777Symbol's size switch, so centre-row
                // symbols draw at the larger 64 dp height and outer rows at 42 dp.
                Slot777Symbol(symbol, highlighted)
            }
        }
    }
}

/**
 * Maps a symbol string to a drawn figure; the boolean only picks the larger canvas height or the
 * larger text style.
 */
@Composable
private fun Slot777Symbol(symbol: String, spinning: Boolean) {
    // Locale.ROOT keeps matching independent of the device language, so "STAR" or "Bell" reach the
    // same branch on every locale.
    val normalized = symbol.lowercase(Locale.ROOT)
    // Several spellings share one figure, such as "*" and "star" or "c" and "cherry". Anything
    // unmatched shows its first two characters uppercased, so "lemon" displays "LE" and an empty
    // string shows nothing.
    when (normalized) {
        "7" -> SevenSymbol(spinning)
        "*", "star" -> StarSymbol(spinning)
        "<>", "diamond" -> DiamondSymbol(spinning)
        "b", "bell" -> BellSymbol(spinning)
        "cherry", "c" -> CherrySymbol(spinning)
        "o", "coin" -> CoinSymbol(spinning)
        else -> Text(
            text = symbol.take(2).uppercase(Locale.ROOT),
            style = if (spinning) MaterialTheme.typography.headlineMedium else MaterialTheme.typography.titleLarge,
            color = Color(0xFF1D4ED8),
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * A gradient disc with an offset white ring as a highlight, with the digit laid over it by the
 * Box.
 */
@Composable
private fun SevenSymbol(spinning: Boolean) {
    Box(contentAlignment = Alignment.Center) {
        // The disc uses minDimension, so on wide cells it stays round and centred rather than
        // stretching to the full width.
        Canvas(modifier = Modifier.height(if (spinning) 64.dp else 42.dp).fillMaxWidth()) {
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Color(0xFFFFEDD5), Color(0xFFFF7A18), Color(0xFFB91C1C))
                ),
                radius = size.minDimension * 0.46f,
                center = Offset(size.width / 2f, size.height / 2f)
            )
            // The ring's centre is shifted up and left of the disc's centre, giving an off-centre
            // glint rather than a concentric border.
            drawCircle(
                color = Color.White.copy(alpha = 0.42f),
                radius = size.minDimension * 0.38f,
                center = Offset(size.width * 0.42f, size.height * 0.38f),
                style = Stroke(width = 4f)
            )
        }
        Text(
            text = "7",
            style = if (spinning) MaterialTheme.typography.displaySmall else MaterialTheme.typography.headlineSmall,
            color = Color.White,
            fontWeight = FontWeight.Black
        )
    }
}

/**
 * Builds a five-pointed star as one closed ten-vertex path, then fills it with a gradient and
 * outlines it.
 */
@Composable
private fun StarSymbol(spinning: Boolean) {
    Canvas(modifier = Modifier.height(if (spinning) 64.dp else 42.dp).fillMaxWidth()) {
        val centerX = size.width / 2f
        val centerY = size.height / 2f
        val outer = size.minDimension * 0.42f
        // The inner radius is 46% of the outer one, which sets how deep the notches between points
        // are.
        val inner = outer * 0.46f
        val path = Path()
        // Vertices step 36° from -90°, alternating outer and inner radius. Index 0 is at -90°, cos
        // 0 and sin -1, the top tip at (cx, cy - outer). Index 1 at -54° is the first inner notch,
        // and index 9 at 234° is the last.
        repeat(10) { index ->
            val angle = (-90f + index * 36f) * PI.toFloat() / 180f
            val radius = if (index % 2 == 0) outer else inner
            val x = centerX + kotlin.math.cos(angle.toDouble()).toFloat() * radius
            val y = centerY + kotlin.math.sin(angle.toDouble()).toFloat() * radius
            // The first vertex starts the path and the rest extend it; close() then joins index 9
            // back to the top tip.
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        // The gradient fill goes down first and the translucent white stroke second, so the
        // outline sits on top of the fill edge.
        drawPath(
            path = path,
            brush = Brush.linearGradient(listOf(Color(0xFFFFF7AD), Color(0xFFF59E0B), Color(0xFFEC4899)))
        )
        drawPath(path = path, color = Color.White.copy(alpha = 0.58f), style = Stroke(width = 3f))
    }
}

/**
 * A kite-shaped gem spanning the full canvas height, with a gradient fill and a white outline.
 */
@Composable
private fun DiamondSymbol(spinning: Boolean) {
    Canvas(modifier = Modifier.height(if (spinning) 64.dp else 42.dp).fillMaxWidth()) {
        // Points run top-centre, right at 88% width and 38% height, bottom-centre, then left at
        // 12%, so the widest point is above the middle.
        val path = Path().apply {
            moveTo(size.width / 2f, 0f)
            lineTo(size.width * 0.88f, size.height * 0.38f)
            lineTo(size.width / 2f, size.height)
            lineTo(size.width * 0.12f, size.height * 0.38f)
            close()
        }
        drawPath(
            path = path,
            brush = Brush.linearGradient(listOf(Color(0xFF38BDF8), Color(0xFF6366F1))),
        )
        drawPath(path = path, color = Color.White.copy(alpha = 0.60f), style = Stroke(width = 4f))
    }
}

/**
 * Composes a bell from three shapes drawn in order, so each later one overlaps the earlier.
 */
@Composable
private fun BellSymbol(spinning: Boolean) {
    Canvas(modifier = Modifier.height(if (spinning) 64.dp else 42.dp).fillMaxWidth()) {
        // The oval body spans 14% to 70% of the height; the brown rim starting at 62% overlaps its
        // lower edge.
        drawOval(
            brush = Brush.linearGradient(listOf(Color(0xFFFACC15), Color(0xFFF97316))),
            topLeft = Offset(size.width * 0.22f, size.height * 0.14f),
            size = Size(size.width * 0.56f, size.height * 0.56f)
        )
        drawRect(
            color = Color(0xFF92400E),
            topLeft = Offset(size.width * 0.30f, size.height * 0.62f),
            size = Size(size.width * 0.40f, size.height * 0.10f)
        )
        // The clapper is centred at 78% height below the rim, with a radius of 8% of the height.
        drawCircle(
            color = Color(0xFFFDE68A),
            radius = size.height * 0.08f,
            center = Offset(size.width / 2f, size.height * 0.78f)
        )
    }
}

/**
 * Two green stems from near the top centre diverge to two red fruits; stems are drawn first, so
 * the fruits cover their lower ends.
 */
@Composable
private fun CherrySymbol(spinning: Boolean) {
    Canvas(modifier = Modifier.height(if (spinning) 64.dp else 42.dp).fillMaxWidth()) {
        drawLine(
            color = Color(0xFF166534),
            start = Offset(size.width * 0.48f, size.height * 0.16f),
            end = Offset(size.width * 0.38f, size.height * 0.56f),
            strokeWidth = 5f
        )
        drawLine(
            color = Color(0xFF166534),
            start = Offset(size.width * 0.50f, size.height * 0.18f),
            end = Offset(size.width * 0.62f, size.height * 0.58f),
            strokeWidth = 5f
        )
        // Both fruit radii scale with height, not width, so they stay the same size on wide reel
        // cells.
        drawCircle(
            color = Color(0xFFEF4444),
            radius = size.height * 0.16f,
            center = Offset(size.width * 0.36f, size.height * 0.66f)
        )
        drawCircle(
            color = Color(0xFFDC2626),
            radius = size.height * 0.16f,
            center = Offset(size.width * 0.64f, size.height * 0.68f)
        )
    }
}

/**
 * A radial-gradient coin of radius 34% of the height, with a translucent inner ring at 25% to
 * suggest a raised rim.
 */
@Composable
private fun CoinSymbol(spinning: Boolean) {
    Canvas(modifier = Modifier.height(if (spinning) 64.dp else 42.dp).fillMaxWidth()) {
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFFFDE68A), Color(0xFFD97706))
            ),
            radius = size.height * 0.34f,
            center = Offset(size.width / 2f, size.height / 2f)
        )
        drawCircle(
            color = Color.White.copy(alpha = 0.55f),
            radius = size.height * 0.25f,
            center = Offset(size.width / 2f, size.height / 2f),
            style = Stroke(width = 5f)
        )
    }
}

/**
 * A fixed 54 dp tile whose fill and icon tint both follow the tier accent; any scaling comes from
 * the caller's modifier.
 */
@Composable
private fun Slot777JackpotBadge(tier: Slot777Tier, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(54.dp),
        shape = RoundedCornerShape(18.dp),
        color = tier.accent.copy(alpha = 0.22f),
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.28f))
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Default.Casino,
                contentDescription = null,
                modifier = Modifier.size(27.dp),
                tint = tier.accent
            )
        }
    }
}

/**
 * Draws the centre line and two diagonals, with the ends inset 10% from each side.
 */
@Composable
private fun Slot777PaylineOverlay(
    spinning: Boolean,
    tier: Slot777Tier,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val left = size.width * 0.10f
        val right = size.width * 0.90f
        // The diagonals run between 19% and 81% of the height, corner to corner across the outer
        // rows, while the centre line sits at 50%.
        val top = size.height * 0.19f
        val middle = size.height * 0.50f
        val bottom = size.height * 0.81f
        // While spinning the centre line is a faint white; afterwards it takes the tier accent at
        // 0.88 alpha, so the result colours only this line.
        val highlighted = if (spinning) Color.White.copy(alpha = 0.22f) else tier.accent.copy(alpha = 0.88f)
        drawLine(
            color = highlighted,
            start = Offset(left, middle),
            end = Offset(right, middle),
            strokeWidth = 6f,
            cap = StrokeCap.Round
        )
        // The cyan diagonal falls from top-left to bottom-right; the pink one drawn next rises the
        // opposite way, and both keep fixed colours regardless of the tier.
        drawLine(
            color = Color(0xFF22D3EE).copy(alpha = 0.42f),
            start = Offset(left, top),
            end = Offset(right, bottom),
            strokeWidth = 3f,
            cap = StrokeCap.Round
        )
        drawLine(
            color = Color(0xFFEC4899).copy(alpha = 0.38f),
            start = Offset(left, bottom),
            end = Offset(right, top),
            strokeWidth = 3f,
            cap = StrokeCap.Round
        )
    }
}

/**
 * A pill-shaped legend label: the 999 dp corner radius rounds any chip height fully, and the 7 dp
 * dot shows the given colour.
 */
@Composable
private fun Slot777PathChip(color: Color, label: String) {
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = Color.White.copy(alpha = 0.14f),
        tonalElevation = 0.dp,
        border = BorderStroke(1.dp, color.copy(alpha = 0.42f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(7.dp).background(color, RoundedCornerShape(999.dp)))
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = Color.White.copy(alpha = 0.88f),
                maxLines = 1
            )
        }
    }
}

/**
 * Independent of the machine card; it shows the symbols as given, without normalization, next to
 * the awarded points.
 */
@Composable
fun Slot777ResultBanner(symbols: List<String>, points: Int, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFFFFF7ED),
        tonalElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.EmojiEvents, contentDescription = null, tint = Color(0xFFF59E0B))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    text = stringResource(R.string.slot_777_last_result),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Black,
                    color = Color(0xFF7C2D12)
                )
                // Symbols are joined with two spaces, so ["7", "bell", "7"] shows as "7  bell  7";
                // an empty list yields an empty line.
                Text(
                    text = symbols.joinToString("  "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFF92400E),
                    fontWeight = FontWeight.Bold
                )
            }
            // Points are inserted through a format string resource, so number placement follows
            // the localized string.
            Text(
                text = stringResource(R.string.slot_777_points_format, points),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Black,
                color = Color(0xFF16A34A),
                textAlign = TextAlign.End
            )
        }
    }
}
