/*
 * Draws a circular avatar of the given size. Image bytes are decoded once per byte array and shown
 * cropped to fill the circle. When there are no bytes or they fail to decode, it falls back to a
 * two-colour gradient whose hue comes from the name. Over that gradient it shows the name's first
 * letter, or a person or group icon when the name is blank.
 */
package org.zentadex.talk24.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun AvatarImage(
    bytes: ByteArray?,
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    isGroup: Boolean = false
) {
    // ByteArray equality is by reference, so decoding reruns only when a different array instance
    // is passed, not when equal contents arrive in a new array.
    val bitmap = remember(bytes) {
        if (bytes != null && bytes.isNotEmpty()) {
            // Undecodable data makes decodeByteArray return null and any thrown error is caught,
            // so both cases end in a null bitmap and the placeholder branch.
            runCatching {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        } else {
            null
        }
    }

    Surface(
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        color = if (bitmap == null) {
            Color.Transparent
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Placeholder gradient whose hue is derived from the name
            val colors = remember(name) {
                // abs makes the remainder non-negative, so the hue falls in 0..359. For example,
                // hash 725 gives hue 5 and a second stop at 35, while hue 350 wraps its second
                // stop to 20.
                val hash = kotlin.math.abs(name.hashCode())
                val hue = hash % 360
                listOf(
                    Color.hsl(hue.toFloat(), 0.45f, 0.6f),
                    Color.hsl((hue + 30) % 360f, 0.5f, 0.5f)
                )
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(brush = Brush.linearGradient(colors)),
                contentAlignment = Alignment.Center
            ) {
                if (name.isNotBlank()) {
                    // The letter is sized at 45% of the avatar, so a 40dp avatar draws an 18sp
                    // glyph, and the ROOT locale keeps uppercasing independent of the device
                    // language.
                    Text(
                        text = name.take(1).uppercase(Locale.ROOT),
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontSize = (size.value * 0.45).sp,
                            fontWeight = FontWeight.Black
                        ),
                        color = Color.White
                    )
                } else {
                    // Only a blank name reaches this branch; the icon takes 60% of the avatar,
                    // which is 24dp at the default 40dp.
                    Icon(
                        imageVector = if (isGroup) Icons.Filled.Groups else Icons.Filled.Person,
                        contentDescription = null,
                        modifier = Modifier.size(size * 0.6f),
                        tint = Color.White.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }
}
