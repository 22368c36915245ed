/*
 * Renders a floating card for a live room activity. The card has a pulsing badge, a title and
 * subtitle, control buttons, an optional text strip, and then either a Ludo board, a 777 slot, or
 * a generic mini scene, with an action grid last. Three flags set the spacing and sizing: hasGame,
 * compact and dense. When checked in that order, hasGame wins over compact. The only local state
 * is the expanded toggle, and the infinite pulse value is shared by the badge and the mini scene.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import org.zentadex.talk24.ui.entertainment.core.LiveRoomEntertainmentUi

@Composable
fun RoomEntertainmentFloatingPanel(
    activity: LiveRoomEntertainmentUi,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    dense: Boolean = false,
) {
    // Either game kind counts as a game, which shrinks padding, spacing and button sizes and
    // changes what the subtitle shows.
    val hasGame = activity.ludoGame != null || activity.slotRound != null
    val activityId = activity.activityId
    // Keyed on activityId so that switching to a different activity resets the panel to collapsed
    // instead of carrying over the previous toggle.
    var expanded by remember(activityId) { mutableStateOf(false) }

    val transition = rememberInfiniteTransition(label = "room_entertainment_live")
    // Oscillates from 0.82 to 1 and back, each leg taking 1200 ms, so one full breath lasts 2.4 s;
    // it runs for as long as the panel is composed.
    val pulse by transition.animateFloat(
        initialValue = 0.82f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_200),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "activity_pulse",
    )

    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
    ) {
        // The gradient starts from the activity's own accent at 0.96 alpha and then blends into
        // two fixed colors, so every activity shares the same tail of the gradient.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            activity.accent.copy(alpha = 0.96f),
                            Color(0xFF0F766E),
                            Color(0xFF4338CA),
                        )
                    )
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The canvas is drawn before the Column, so these circles sit behind the content.
            // Their radius and position are fractions of the card's size, so they scale with it.
            // For example, on a 300 px wide card the first circle has a radius of 72 px.
            Canvas(Modifier.matchParentSize()) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.14f),
                    radius = size.width * 0.24f,
                    center = Offset(size.width * 0.92f, size.height * 0.14f),
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.10f),
                    radius = size.width * 0.20f,
                    center = Offset(size.width * 0.08f, size.height * 0.92f),
                )
            }
            // The padding and spacing chains check hasGame first, so a compact card with a game
            // still gets 8/5 dp and not 10/6 dp.
            Column(
                modifier = Modifier.padding(if (hasGame) 8.dp else if (compact) 10.dp else 13.dp),
                verticalArrangement = Arrangement.spacedBy(if (hasGame) 5.dp else if (compact) 6.dp else 9.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The badge size follows the same chain as the buttons, except that the
                    // default is 46 dp instead of 48 dp.
                    Box(
                        modifier = Modifier
                            .size(if (hasGame) 34.dp else if (compact) 38.dp else 46.dp)
                            .graphicsLayer {
                                scaleX = pulse
                                scaleY = pulse
                            }
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.20f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(activity.icon, contentDescription = null, tint = Color.White)
                    }
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) lets the text column take the width left after the badge and the
                    // three or four fixed-size buttons, so the titles ellipsize instead of pushing
                    // the buttons off the card.
                    Column(Modifier.weight(1f)) {
                        Text(
                            text = stringResource(activity.titleRes),
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = if (hasGame) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                        )
                        // With a game, the subtitle shows the body. Otherwise it shows the title,
                        // and a blank title falls back to the generic live-round string.
                        Text(
                            text = if (hasGame) activity.body else activity.title.ifBlank { stringResource(R.string.room_entertainment_live_round) },
                            color = Color.White.copy(alpha = 0.88f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Each button repeats the size chain. With hasGame=true and compact=false it
                    // is 34 dp; with no game and compact=true it is 38 dp; with neither flag it is
                    // 48 dp.
                    IconButton(
                        onClick = onOpen,
                        modifier = Modifier.size(if (hasGame) 34.dp else if (compact) 38.dp else 48.dp),
                    ) {
                        Icon(Icons.Default.OpenInFull, contentDescription = null, tint = Color.White)
                    }
                    // Flips the local expanded flag, which only affects the text strip in the when
                    // block below.
                    IconButton(
                        onClick = { expanded = !expanded },
                        modifier = Modifier.size(if (hasGame) 34.dp else if (compact) 38.dp else 48.dp),
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowUp,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(if (hasGame) 34.dp else if (compact) 38.dp else 48.dp),
                    ) {
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            tint = Color.White,
                        )
                    }
                    // The stop button is added only when the activity allows it, so the row holds
                    // three or four buttons.
                    if (activity.canStop) {
                        IconButton(
                            onClick = activity.onStop,
                            modifier = Modifier.size(if (hasGame) 34.dp else if (compact) 38.dp else 48.dp),
                        ) {
                            Icon(Icons.Default.Stop, contentDescription = null, tint = Color.White)
                        }
                    }
                }

                when {
                    // An expanded panel shows the full body in a tinted card, unless it is dense.
                    // This branch is checked first, so expanding a card that has a game also shows
                    // this text.
                    expanded && !dense -> {
                        val shape = RoundedCornerShape(14.dp)
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = shape,
                            color = Color.White.copy(alpha = 0.16f),
                        ) {
                            Text(
                                text = activity.body.ifBlank { stringResource(R.string.room_entertainment_live_body) },
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                color = Color.White,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = if (compact) 2 else 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // A collapsed panel with no game shows a one-line or two-line body preview. A
                    // dense panel, or a collapsed one with a game, shows no strip at all.
                    !dense && !hasGame -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                Icons.Default.PlayArrow,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.White.copy(alpha = 0.86f),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = activity.body.ifBlank { stringResource(R.string.room_entertainment_live_body) },
                                color = Color.White.copy(alpha = 0.9f),
                                maxLines = if (compact) 1 else 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // Dense mode suppresses both game boards. For example, with dense=true and a Ludo
                // game present, the else branch runs and the mini scene is drawn instead.
                if (activity.ludoGame != null && !dense) {
                    // The board receives the viewer's bare JID together with the join, roll and
                    // pawn callbacks taken from the activity, so the board's actions go back
                    // through the activity model.
                    RoomFloatingLudoBoard(
                        activity.ludoGame,
                        activity.currentBareJid,
                        activity.onLudoJoinSeat,
                        activity.onLudoRoll,
                        activity.onLudoPawnClick,
                        compact,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else if (activity.slotRound != null && !dense) {
                    RoomFloatingSlot777(
                        activity.slotRound,
                        compact,
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    // This branch is reached when there is no game, or whenever dense is true. It
                    // receives the shared pulse value, so its animation stays in step with the
                    // badge.
                    LiveEntertainmentMiniScene(
                        activity,
                        compact,
                        dense,
                        pulse,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Actions are hidden only for Ludo. A slot round or a plain activity still shows
                // its action grid, and an empty list adds nothing.
                if (activity.actions.isNotEmpty() && activity.ludoGame == null) {
                    LiveEntertainmentActionGrid(
                        activity.actions,
                        compact,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
