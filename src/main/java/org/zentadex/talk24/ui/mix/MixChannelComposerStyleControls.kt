/*
 * Provides Compose controls that edit the style fields of a MixPostBlock: animated-text direction,
 * motion and speed, and heading level and color. No control stores the block. Each builds a copy
 * with one field changed and hands it to onChange, so a chip or slider only shows the new value
 * once the caller passes the updated block back in. The color picker is the exception: it keeps
 * its own HSV state, reports only when Apply is pressed, and its result is written into
 * block.color as a six-digit hex string. blockTypeTitle maps each block type to its localized
 * label.
 */
package org.zentadex.talk24.ui.mix

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * Renders a chip row for direction, a chip row for motion and a speed slider. Every callback is
 * remembered with the current block as a key, so it always copies the latest block instead of an
 * older one.
 */
@Composable
fun MixAnimatedTextOptions(
    block: MixPostBlock,
    onChange: (MixPostBlock) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.mix_channels_studio), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip is selected only when block.direction equals one of these lowercase strings
            // exactly. Any other stored value leaves every chip unselected.
            listOf("rtl", "ltr", "up", "down").forEach { dir ->
                FilterChip(
                    selected = block.direction == dir,
                    onClick = remember(onChange, block, dir) { { onChange(block.copy(direction = dir)) } },
                    label = { Text(dir.uppercase()) }
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Labels capitalize only the first letter, so "alternate" shows as "Alternate", while
            // the stored value stays lowercase.
            listOf("scroll", "slide", "alternate").forEach { mot ->
                FilterChip(
                    selected = block.motion == mot,
                    onClick = remember(onChange, block, mot) { { onChange(block.copy(motion = mot)) } },
                    label = { Text(mot.replaceFirstChar { it.uppercase() }) }
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.mix_label_speed), style = MaterialTheme.typography.labelSmall)
            // The slider emits floats from 1 to 20, and toInt truncates them, so a drag position
            // of 7.9 stores 7. Each small drag step sends a fresh block copy to onChange.
            Slider(
                value = block.speed.toFloat(),
                onValueChange = remember(block, onChange) { { block.copy(speed = it.toInt()).let(onChange) } },
                modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                valueRange = 1f..20f
            )
            // Shows the stored integer rather than the raw slider float, so the label matches what
            // was saved.
            Text(block.speed.toString(), style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun MixLevelAndColorPicker(
    block: MixPostBlock,
    onChange: (MixPostBlock) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Works the same way as the direction chips: a match is selected only when block.level
            // equals "h1", "h2" or "h3" exactly.
            listOf("h1", "h2", "h3").forEach { lv ->
                FilterChip(
                    selected = block.level == lv,
                    onClick = remember(onChange, block, lv) { { onChange(block.copy(level = lv)) } },
                    label = { Text(lv.uppercase()) }
                )
            }
        }
        // Any color string that parseColor rejects falls back to the theme's primary color, so the
        // picker always receives a valid Color.
        val currentColor = try { Color(AndroidColor.parseColor(block.color)) } catch(e: Exception) { MaterialTheme.colorScheme.primary }
        
        ProfessionalColorPicker(
            color = currentColor,
            onColorChange = remember(block, onChange) {
                { c: Color ->
                    val hex = String.format("#%06X", (0xFFFFFF and c.toArgb()))
                    onChange(block.copy(color = hex))
                }
            }
        )
    }
}

/**
 * Holds hue, saturation and value as local state. The board sets saturation and value, the bar
 * sets hue, and nothing leaves the picker until Apply is pressed.
 */
@Composable
private fun ProfessionalColorPicker(
    color: Color,
    onColorChange: (Color) -> Unit
) {
    // Each of the three states is seeded once from the incoming color on first composition.
    // Because remember has no key, a later change to color does not reset them.
    var hue by remember { mutableStateOf(color.toHsv().first) }
    var saturation by remember { mutableStateOf(color.toHsv().second) }
    var value by remember { mutableStateOf(color.toHsv().third) }

    // Rebuilt only when one of the three HSV components changes. It feeds both the preview swatch
    // and the value that Apply sends.
    val currentColor = remember(hue, saturation, value) {
        Color.hsv(hue, saturation, value)
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 1. Saturation/Value Board
        Box(
            modifier = Modifier
                .size(180.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(Color.White, Color.Black)))
                .pointerInput(hue) {
                    // Positions are in pixels relative to the board. On a 180-pixel board, a touch
                    // at x=90 gives saturation 0.5, and a touch at y=45 gives value 1 − 0.25 =
                    // 0.75, because the top of the board is full brightness.
                    detectDragGestures { change, _ ->
                        change.consume()
                        saturation = (change.position.x / size.width).coerceIn(0f, 1f)
                        value = 1f - (change.position.y / size.height).coerceIn(0f, 1f)
                    }
                }
        ) {
            // This overlay runs from white to the pure hue horizontally, and the next one darkens
            // it toward black vertically. Together they cover the outer background and form the
            // saturation/value plane.
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.horizontalGradient(listOf(Color.White, Color.hsv(hue, 1f, 1f))))
            )
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black)))
            )
            // Indicator
            Box(
                Modifier
                    .offset(
                        x = (saturation * 180).dp - 6.dp,
                        y = ((1f - value) * 180).dp - 6.dp
                    )
                    .size(12.dp)
                    .border(2.dp, Color.White, CircleShape)
                    .shadow(2.dp, CircleShape)
            )
        }

        // 2. Hue Slider
        val hueBrush = remember {
            // Builds 361 stops, one per degree from 0 to 360, so the bar shows a smooth hue wheel
            // laid out flat. It is remembered once because it never depends on state.
            Brush.horizontalGradient(
                colors = (0..360).map { Color.hsv(it.toFloat(), 1f, 1f) }
            )
        }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(hueBrush)
                .pointerInput(Unit) {
                    // The horizontal fraction is scaled to degrees. A touch at a quarter of the
                    // width sets hue to 90.
                    detectDragGestures { change, _ ->
                        change.consume()
                        hue = (change.position.x / size.width).coerceIn(0f, 1f) * 360f
                    }
                }
        ) {
            // The usable width is reduced by the 4 dp thumb width, so at hue 360 the thumb sits
            // flush with the right edge instead of overflowing it.
            Box(
                Modifier
                    .offset(x = (maxWidth - 4.dp) * (hue / 360f))
                    .fillMaxHeight()
                    .width(4.dp)
                    .background(Color.White, RoundedCornerShape(2.dp))
            )
        }

        // 3. Result Preview
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(Modifier.size(32.dp).clip(CircleShape).background(currentColor).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape))
            // Uses the same mask-and-format as the stored value, so the text shown is exactly the
            // hex string that Apply saves.
            Text(
                text = String.format("#%06X", (0xFFFFFF and currentColor.toArgb())),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.weight(1f))
            // The only path out of the picker. Dragging alone never calls onColorChange.
            Button(
                onClick = { onColorChange(currentColor) },
                shape = RoundedCornerShape(8.dp)
            ) {
                Text("Apply")
            }
        }
    }
}

/**
 * colorToHSV fills hue in degrees from 0 to 360 and saturation and value from 0 to 1. The alpha
 * channel plays no part in the result.
 */
private fun Color.toHsv(): Triple<Float, Float, Float> {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(this.toArgb(), hsv)
    return Triple(hsv[0], hsv[1], hsv[2])
}

/**
 * Because this when is an expression without else, adding a MixPostBlockType member without a
 * branch here fails to compile.
 */
@Composable
fun blockTypeTitle(type: MixPostBlockType): String = when (type) {
    MixPostBlockType.Title -> stringResource(R.string.mix_channel_component_title)
    MixPostBlockType.Text -> stringResource(R.string.mix_channel_component_text)
    MixPostBlockType.ChannelInvite -> stringResource(R.string.mix_channel_component_channel_invite)
    MixPostBlockType.RoomInvite -> stringResource(R.string.mix_channel_component_room_invite)
    MixPostBlockType.Images -> stringResource(R.string.mix_channel_component_images)
    MixPostBlockType.Video -> stringResource(R.string.mix_channel_component_video)
    MixPostBlockType.Audio -> stringResource(R.string.mix_channel_audio_component)
    MixPostBlockType.Pdf -> stringResource(R.string.mix_channel_component_pdf)
    MixPostBlockType.Divider -> stringResource(R.string.mix_channel_component_divider)
    MixPostBlockType.AnimatedText -> stringResource(R.string.mix_channel_component_motion_text)
}
