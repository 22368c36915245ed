/*
 * Shows a drawing pad for a draw-and-guess game, where strokes can be drawn only when canDraw is
 * true and are otherwise only displayed. The strokes come from encodedDrawing, and each undo,
 * clear or finished stroke reports a new encoding through onDrawingChanged. Points are stored as
 * fractions of the pad size, so the same encoding draws the same picture on pads of any size,
 * compact or full. encodeDrawing and decodeDrawing turn stroke lists into a Base64 string and
 * back, and that string is the only state shared with the caller.
 */
package org.zentadex.talk24.ui.entertainment.components

import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun DrawGuessDrawingPad(
    encodedDrawing: String,
    compact: Boolean,
    onDrawingChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
    canDraw: Boolean = false,
) {
    // Keyed on encodedDrawing, so a new string from the caller throws away the local strokes and
    // decodes them again. A string that decodes to nothing gives an empty pad.
    val strokes = remember(encodedDrawing) { mutableStateOf(decodeDrawing(encodedDrawing)) }
    // Holds the stroke being dragged right now. It is kept apart from strokes until the drag ends,
    // so nothing is reported while a stroke is half drawn.
    val activeStroke = remember { mutableStateOf<DrawGuessStroke?>(null) }
    val selectedColor = remember { mutableStateOf(Color(0xFF111827)) }
    val strokeWidth = remember { mutableFloatStateOf(0.018f) }
    val palette = listOf(
        Color(0xFF111827),
        Color(0xFFEF4444),
        Color(0xFF2563EB),
        Color(0xFF16A34A),
        Color(0xFFF59E0B),
        Color(0xFF9333EA)
    )

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
        tonalElevation = 2.dp
    ) {
        Column(
            modifier = Modifier.padding(if (compact) 8.dp else 12.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 10.dp)
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Brush, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Text(
                    stringResource(R.string.draw_guess_canvas_title),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleSmall
                )
                if (canDraw) {
                    IconButton(
                        onClick = {
                            strokes.value = strokes.value.dropLast(1)
                            onDrawingChanged(encodeDrawing(strokes.value))
                        },
                        enabled = strokes.value.isNotEmpty()
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "تراجع")
                    }
                    IconButton(
                        onClick = {
                            strokes.value = emptyList()
                            activeStroke.value = null
                            onDrawingChanged("")
                        },
                        enabled = strokes.value.isNotEmpty()
                    ) {
                        Icon(Icons.Default.DeleteOutline, contentDescription = "مسح")
                    }
                }
            }

            // Color and width controls are hidden in compact mode, so drawing there keeps the last
            // chosen color and width.
            if (canDraw && !compact) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    palette.forEach { color ->
                        Box(
                            modifier = Modifier
                                .size(30.dp)
                                .clip(CircleShape)
                                .background(color)
                                .border(
                                    width = if (color == selectedColor.value) 3.dp else 1.dp,
                                    color = if (color == selectedColor.value) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.7f),
                                    shape = CircleShape
                                )
                                .clickable { selectedColor.value = color }
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // Each step is 0.006, with a floor of 0.010. Starting from 0.018, one press
                    // gives 0.012 and a second press is held at 0.010.
                    IconButton(
                        onClick = { strokeWidth.floatValue = (strokeWidth.floatValue - 0.006f).coerceAtLeast(0.010f) }
                    ) { Icon(Icons.Default.Remove, contentDescription = "تقليل") }
                    // Shows the width times 100, rounded. The default 0.018 shows as 2.
                    Text(
                        text = "${(strokeWidth.floatValue * 100).roundToInt()}",
                        style = MaterialTheme.typography.labelLarge
                    )
                    IconButton(
                        onClick = { strokeWidth.floatValue = (strokeWidth.floatValue + 0.006f).coerceAtMost(0.045f) }
                    ) { Icon(Icons.Default.Add, contentDescription = "زيادة") }
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 138.dp else 280.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0xFFFFFBF4))
                    .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                    .pointerInput(canDraw, selectedColor.value, strokeWidth.floatValue, strokes.value) {
                        // When drawing is not allowed, the gestures are never detected, so the pad
                        // only displays.
                        if (!canDraw) return@pointerInput
                        detectDragGestures(
                            onDragStart = { offset ->
                                activeStroke.value = DrawGuessStroke(
                                    color = selectedColor.value,
                                    width = strokeWidth.floatValue,
                                    points = listOf(normalizePoint(offset, size.width, size.height))
                                )
                            },
                            onDrag = { change, _ ->
                                val current = activeStroke.value ?: return@detectDragGestures
                                activeStroke.value = current.copy(
                                    points = current.points + normalizePoint(change.position, size.width, size.height)
                                )
                            },
                            onDragEnd = {
                                val current = activeStroke.value
                                if (current != null && current.points.size > 1) {
                                    strokes.value = strokes.value + current
                                    onDrawingChanged(encodeDrawing(strokes.value))
                                }
                                activeStroke.value = null
                            },
                            onDragCancel = { activeStroke.value = null }
                        )
                    }
            ) {
                Canvas(modifier = Modifier.matchParentSize()) {
                    // The active stroke is drawn last, on top of the finished strokes, so the user
                    // sees it while dragging.
                    val visibleStrokes = strokes.value + listOfNotNull(activeStroke.value)
                    visibleStrokes.forEach { stroke ->
                        val scaledWidth = stroke.width * size.minDimension
                        // Consecutive points are joined by line segments, so a stroke of n points
                        // draws n−1 segments. Round caps smooth over the joints between them.
                        stroke.points.zipWithNext().forEach { (start, end) ->
                            drawLine(
                                color = stroke.color,
                                start = denormalizePoint(start, size.width, size.height),
                                end = denormalizePoint(end, size.width, size.height),
                                strokeWidth = scaledWidth,
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
                // The hint text appears only when there are no finished strokes and no drag is in
                // progress. The wording depends on whether the user can draw.
                if (strokes.value.isEmpty() && activeStroke.value == null) {
                    Text(
                        text = if (canDraw) stringResource(R.string.draw_guess_canvas_empty_drawer) else stringResource(R.string.draw_guess_canvas_empty_viewer),
                        modifier = Modifier.align(Alignment.Center),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

// Maps a pixel position to the 0..1 range of the pad so drawings scale across sizes.
private fun normalizePoint(point: Offset, width: Int, height: Int): Offset {
    // On a 300×120 pad, the point (150, 60) becomes (0.5, 0.5). Drags that go past an edge are
    // clamped to 0 or 1. Raising the size to at least 1 avoids dividing by zero on a pad that has
    // not been measured yet.
    return Offset(
        x = (point.x / width.coerceAtLeast(1)).coerceIn(0f, 1f),
        y = (point.y / height.coerceAtLeast(1)).coerceIn(0f, 1f)
    )
}

/**
 * The reverse of normalizePoint, using the Float size from the draw scope. Coordinates are not
 * clamped here.
 */
private fun denormalizePoint(point: Offset, width: Float, height: Float): Offset {
    return Offset(point.x * width, point.y * height)
}

// Strokes are joined by ';', each as "argb:width:x:y,x:y,..." and the whole text is Base64 encoded.
private fun encodeDrawing(strokes: List<DrawGuessStroke>): String {
    // An empty list encodes to "", which is the same value the clear button reports.
    if (strokes.isEmpty()) return ""
    // toArgb gives a signed Int, so fully opaque colors are written with a minus sign. This is
    // harmless because ':' is the only separator around the color.
    val raw = strokes.joinToString(";") { stroke ->
        val points = stroke.points.joinToString(",") { point ->
            "${point.x.format4()}:${point.y.format4()}"
        }
        "${stroke.color.toArgb()}:${stroke.width.format4()}:$points"
    }
    // The URL_SAFE and NO_WRAP flags must match those in decodeDrawing, or the text will not
    // decode.
    return Base64.encodeToString(raw.toByteArray(StandardCharsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
}

private fun decodeDrawing(encoded: String): List<DrawGuessStroke> {
    if (encoded.isBlank()) return emptyList()
    // Any failure, such as malformed Base64, makes the whole decode return an empty list instead
    // of throwing.
    return runCatching {
        val raw = String(Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP), StandardCharsets.UTF_8)
        raw.split(";").mapNotNull { item ->
            val parts = item.split(":", limit = 3)
            if (parts.size != 3) return@mapNotNull null
            DrawGuessStroke(
                color = Color(parts[0].toIntOrNull() ?: Color.Black.toArgb()),
                width = parts[1].toFloatOrNull()?.coerceIn(0.008f, 0.060f) ?: 0.018f,
                points = parts[2].split(",").mapNotNull { pointRaw ->
                    val pair = pointRaw.split(":", limit = 2)
                    // A malformed point is skipped, but the rest of the stroke is kept.
                    // Coordinates are accepted without clamping.
                    if (pair.size != 2) return@mapNotNull null
                    val x = pair[0].toFloatOrNull() ?: return@mapNotNull null
                    val y = pair[1].toFloatOrNull() ?: return@mapNotNull null
                    Offset(x, y)
                }
            ).takeIf { it.points.size >= 2 }
        }
    }.getOrDefault(emptyList())
}

/**
 * Locale.US makes sure the decimal separator is '.', because a ',' would clash with the separator
 * between points. Keeping four decimals means a stroke that is encoded and decoded again comes
 * back rounded.
 */
private fun Float.format4(): String = String.format(Locale.US, "%.4f", this)
