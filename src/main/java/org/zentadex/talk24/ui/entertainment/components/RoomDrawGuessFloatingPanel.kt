/*
 * Shows a floating card for one draw-and-guess round and adapts it to the viewer's role. The code
 * compares the normalized owner and current-user JIDs to decide whether this user is the drawer.
 * That single flag then decides whether the prompt is shown, whether the pad accepts strokes and
 * whether a guess field appears. The typed guess and the hint toggle are held locally per round
 * id, while every other change leaves through the callbacks. `locked` and `viewOnly` shrink the
 * layout and turn off drawing.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import java.util.Locale

/**
 * `compact` adds a cancel button and `locked` tightens paddings and button sizes. `viewOnly` hides
 * the hint panel and the drawer footer. Either `locked` or `viewOnly` stops drawing and caps the
 * pad at 176dp instead of 260dp.
 */
@Composable
fun RoomDrawGuessFloatingPanel(
    round: RoomDrawRoundUi,
    currentUserBareJid: String,
    onDrawingChange: (String) -> Unit,
    onGuess: (String) -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    locked: Boolean = false,
    viewOnly: Boolean = false
) {
    // Dropping everything after "/" removes the resource part, so "Alice@Host/phone" becomes
    // "alice@host". A JID without "/" is kept whole. Lowercasing with `Locale.US` keeps the
    // comparison independent of the device language.
    val currentJid = currentUserBareJid.substringBefore("/").lowercase(Locale.US)
    // The owner gets the same normalization, so the same account compares equal across resources
    // and letter case.
    val ownerJid = round.owner.substringBefore("/").lowercase(Locale.US)
    // A round without an owner is treated as drawn by the current user
    val isDrawer = ownerJid.isBlank() || ownerJid == currentJid
    // Keying `remember` on `roundId` keeps the typed guess across recompositions of one round.
    // When a new round id arrives, the text is discarded.
    var guessText by remember(round.roundId) { mutableStateOf("") }
    // The hint toggle also starts hidden again for every new round.
    var showHintPanel by remember(round.roundId) { mutableStateOf(false) }

    val infiniteTransition = rememberInfiniteTransition(label = "draw_guess_float")
    // The pulse moves from 0.78 to 1 in 1200ms and back in Reverse mode, so one full cycle takes
    // 2400ms. It keeps running as long as the card is composed.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.78f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1200),
            repeatMode = RepeatMode.Reverse
        ),
        label = "draw_guess_pulse"
    )

    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp)
    ) {
        // The gradient fills the box behind everything, and the Canvas then paints translucent
        // circles over it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF7C3AED),
                            Color(0xFF0891B2),
                            Color(0xFFFF8A3D)
                        )
                    )
                )
        ) {
            // With `matchParentSize` the canvas takes the size the Column gives the Box and never
            // makes the Box larger. The circle sizes follow the width. For example, a width of
            // 300px gives a radius of 69px centered at (24px, 5% of the height).
            Canvas(modifier = Modifier.matchParentSize()) {
                val width = size.width
                val height = size.height
                drawCircle(
                    color = Color.White.copy(alpha = 0.13f),
                    radius = width * 0.23f,
                    center = Offset(width * 0.08f, height * 0.05f)
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.11f),
                    radius = width * 0.22f,
                    center = Offset(width * 0.93f, height * 0.98f)
                )
            }

            // `locked` shrinks the padding from 12dp to 9dp and the spacing from 10dp to 7dp.
            Column(
                modifier = Modifier.padding(if (locked) 9.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (locked) 7.dp else 10.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `graphicsLayer` comes before `clip` and `background`, so the circle and the
                    // icon scale together. Scaling in the layer leaves the 36dp or 44dp layout
                    // size unchanged, so the row does not shift while the icon pulses.
                    Box(
                        modifier = Modifier
                            .size(if (locked) 36.dp else 44.dp)
                            .graphicsLayer {
                                scaleX = pulseScale
                                scaleY = pulseScale
                            }
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.22f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Palette,
                            contentDescription = null,
                            tint = Color.White
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // With weight 1f the titles take whatever width the icon and buttons leave,
                    // and ellipsis cuts any overflow.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.entertainment_draw_guess_title),
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Only the drawer sees `round.prompt`. Guessers get a generic hint, so the
                        // answer is not shown to them.
                        Text(
                            text = if (isDrawer) round.prompt else stringResource(R.string.draw_guess_floating_viewer_hint),
                            color = Color.White.copy(alpha = 0.9f),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = if (locked) 1 else 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Opening is left to the caller. This button only calls `onOpen`.
                    IconButton(
                        onClick = onOpen,
                        modifier = Modifier.size(if (locked) 36.dp else 46.dp),
                        content = {
                            Icon(
                                imageVector = Icons.Default.Fullscreen,
                                contentDescription = stringResource(R.string.draw_guess_floating_open_cd),
                                tint = Color.White
                            )
                        }
                    )
                    // The info button flips local state and calls no callback.
                    IconButton(
                        onClick = { showHintPanel = !showHintPanel },
                        modifier = Modifier.size(if (locked) 36.dp else 46.dp),
                        content = {
                            Icon(
                                imageVector = Icons.Default.Info,
                                contentDescription = stringResource(R.string.draw_guess_floating_hint_cd),
                                tint = Color.White
                            )
                        }
                    )
                    // Hiding goes through `onDismiss`, separate from `onCancel`, which is bound
                    // only to the compact-mode close button.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(if (locked) 36.dp else 46.dp),
                        content = {
                            Icon(
                                imageVector = Icons.Default.VisibilityOff,
                                contentDescription = stringResource(R.string.draw_guess_floating_hide_cd),
                                tint = Color.White
                            )
                        }
                    )
                    // The cancel button appears only in compact mode and then makes four buttons
                    // in the row.
                    if (compact) {
                        IconButton(
                            onClick = onCancel,
                            modifier = Modifier.size(if (locked) 36.dp else 46.dp),
                            content = {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.draw_guess_floating_cancel_cd),
                                    tint = Color.White
                                )
                            }
                        )
                    }
                }

                // In `viewOnly` the panel stays hidden even when toggled on. The toggle keeps its
                // value, so the panel comes back once `viewOnly` is false.
                if (showHintPanel && !viewOnly) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.White.copy(alpha = 0.16f)
                    ) {
                        Text(
                            text = stringResource(
                                if (isDrawer) {
                                    R.string.draw_guess_floating_drawer_hint
                                } else {
                                    R.string.draw_guess_floating_viewer_hint
                                }
                            ),
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // The pad renders `round.drawing` and sends each edit to `onDrawingChange`.
                // `canDraw` needs the drawer role with neither `locked` nor `viewOnly` set. For
                // example, a drawer with `locked` true gets a compact, read-only pad of at most
                // 176dp.
                DrawGuessDrawingPad(
                    encodedDrawing = round.drawing,
                    compact = locked || viewOnly,
                    onDrawingChanged = onDrawingChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(
                            max = if (locked || viewOnly) 176.dp else 260.dp
                        ),
                    canDraw = isDrawer && !(locked || viewOnly)
                )

                // Every non-drawer gets the guess row, even when `locked` or `viewOnly` is set.
                if (!isDrawer) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = guessText,
                            onValueChange = { guessText = it.take(40) },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.draw_guess_input_label)) },
                            singleLine = true
                        )
                        // The button is enabled by `isNotBlank` on the raw text, so text made only
                        // of whitespace keeps it disabled. The click handler checks again after
                        // trimming.
                        FilledTonalIconButton(
                            onClick = {
                                val normalized = guessText.trim()
                                if (normalized.isNotBlank()) {
                                    // Only the trimmed guess is sent, so "  cat " goes out as
                                    // "cat". The field is cleared after sending so the next guess
                                    // starts empty.
                                    onGuess(normalized)
                                    guessText = ""
                                }
                            },
                            enabled = guessText.isNotBlank(),
                            content = {
                                Icon(
                                    imageVector = Icons.Default.Send,
                                    contentDescription = stringResource(R.string.draw_guess_floating_send_guess)
                                )
                            }
                        )
                    }
                } else if (!viewOnly) {
                    // Drawers outside `viewOnly` always see this footer, whether or not the hint
                    // panel is open, and it uses the same string as the panel.
                    Text(
                        text = stringResource(R.string.draw_guess_floating_drawer_hint),
                        color = Color.White.copy(alpha = 0.88f),
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
