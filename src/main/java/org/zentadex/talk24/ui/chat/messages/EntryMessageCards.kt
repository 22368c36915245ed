/*
 * Renders a chat message as a styled entry card, either inline in the message list or as a
 * floating, dismissible overlay. Both public composables only set layout modifiers and pass
 * through to the private EntryMessageCard. That card re-parses the message into an optional
 * Talk24EntryMessage and derives a kind string from it. It then asks entryCardStyleFor for a style
 * whose flags switch on a pulsing scale, a tinted glow shadow and a moving metallic shimmer, all
 * driven by one shared infinite transition.
 */
package org.zentadex.talk24.ui.chat.messages

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.util.Talk24EntryMessage
import org.zentadex.talk24.util.parseTalk24EntryMessage

/**
 * Inline variant: full width with 6dp vertical spacing, and no close button because onDismiss
 * stays null.
 */
@Composable
fun EntryMessageInlineCard(message: ChatMessage) {
    EntryMessageCard(
        message = message,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    )
}

/**
 * Floating variant: adds a 14dp-rounded 10dp shadow on top of the caller's modifier and always
 * shows a close button wired to onDismiss.
 */
@Composable
fun EntryMessageFloatingCard(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
) {
    EntryMessageCard(
        message = message,
        modifier = modifier
            .fillMaxWidth()
            .shadow(10.dp, RoundedCornerShape(14.dp)),
        onDismiss = onDismiss,
    )
}

/**
 * The dismiss button is drawn only when onDismiss is non-null, so this one composable serves both
 * variants.
 */
@Composable
private fun EntryMessageCard(
    message: ChatMessage,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null,
) {
    // The parser receives a marker line built from participantJid (or "standard" when it is null)
    // followed by the body. Keying remember on all three inputs re-parses only when one of them
    // changes.
    val entry: Talk24EntryMessage? = remember(message.body, message.rawXml, message.participantJid) {
        parseTalk24EntryMessage(
            "[[TALK24_ENTRY:${message.participantJid ?: "standard"}]]\n${message.body}",
            message.rawXml,
        )
    }
    // Prefers the parsed kind. If parsing yields null, it falls back to the lowercased
    // participantJid, or an empty string when that is also null.
    val kind = entry?.kind ?: message.participantJid?.lowercase().orEmpty()

    val infiniteTransition = rememberInfiniteTransition(label = "entry_fx")
    // Scale oscillates between 1.0 and 1.03 over 1200ms each way because of RepeatMode.Reverse. It
    // is applied only when style.hasPulse is set.
    val pulse by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(animation = tween(1200), repeatMode = RepeatMode.Reverse),
        label = "pulse",
    )
    // Sweeps linearly from 0 to 1000 every 3000ms, then jumps back to 0 since no repeat mode is
    // given. It feeds the shimmer gradient below.
    val shimmerPos by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(animation = tween(3000, easing = LinearEasing)),
        label = "shimmer",
    )

    val style = entryCardStyleFor(kind, entry)

    // The pulse scale is applied before the glow, so the shadow scales with the card. The glow
    // shadow uses the icon tint for both ambient and spot colours.
    Surface(
        modifier = modifier
            .then(
                if (style.hasPulse) Modifier.graphicsLayer { scaleX = pulse; scaleY = pulse }
                else Modifier
            )
            .then(
                if (style.hasGlow) Modifier.shadow(
                    12.dp,
                    style.shape,
                    ambientColor = style.iconTint,
                    spotColor = style.iconTint,
                )
                else Modifier
            ),
        shape = style.shape,
        color = Color.Transparent,
        tonalElevation = 8.dp,
    ) {
        Box(modifier = Modifier.background(style.containerBrush)) {
            // Moving highlight across metallic cards
            if (style.isMetallic) {
                // matchParentSize covers the sibling Row's area without adding to the Box's size.
                // The gradient band runs from (shimmerPos-500, 0) to (shimmerPos, 500): at
                // shimmerPos = 500 it spans (0,0)→(500,500), peaking at 20% white halfway along.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(
                            Brush.linearGradient(
                                0f to Color.Transparent,
                                0.5f to Color.White.copy(alpha = 0.2f),
                                1f to Color.Transparent,
                                start = Offset(shimmerPos - 500f, 0f),
                                end = Offset(shimmerPos, 500f),
                            )
                        )
                )
            }
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = style.icon,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = style.iconTint,
                )
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A title carried by the parsed entry wins over the style's default title
                    // resource.
                    Text(
                        text = entry?.title ?: stringResource(style.titleRes),
                        color = style.contentColor,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // The raw message body is always shown, even when parsing failed, at 90% of
                    // the content colour's opacity.
                    Text(
                        text = message.body,
                        color = style.contentColor.copy(alpha = 0.9f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The 32dp button matches the leading icon size, keeping the row height symmetric.
                if (onDismiss != null) {
                    IconButton(onClick = onDismiss, modifier = Modifier.size(32.dp)) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = stringResource(R.string.dismiss_button),
                            modifier = Modifier.size(18.dp),
                            tint = style.contentColor.copy(alpha = 0.7f),
                        )
                    }
                }
            }
        }
    }
}
