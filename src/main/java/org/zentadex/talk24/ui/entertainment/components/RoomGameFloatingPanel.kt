/*
 * Draws a floating card for a live room game on a 3x3 board with X and O marks, showing a pulsing
 * header with turn status, one chip per player, the board and a banner once the game ends.
 * RoomGameFloatingPanel works out display names, whose turn it is and whether the game is over
 * from the RoomGameUi. It then passes an active flag to each PlayerPill and an enabled flag to
 * each FloatingGameCell. No move is applied here: a cell tap reports its 0–8 index through onMove,
 * and the header buttons call onOpenManage, onDismiss and onCancel. The only local state is the
 * tip toggle; collapsed and showResult change sizes and hide parts of the card.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.AssistChip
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.entertainment.RoomGameUi

/**
 * Keeps no copy of the game and redraws entirely from the game passed in, so a move shows on the
 * board only after the caller supplies an updated RoomGameUi. allowCancel adds a fourth header
 * button, collapsed shrinks spacing and cells, and showResult hides the tip and player chips and
 * flattens the cells into wide strips.
 */
@Composable
fun RoomGameFloatingPanel(
    game: RoomGameUi,
    currentUserBareJid: String,
    onMove: (Int) -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    onOpenManage: () -> Unit,
    allowCancel: Boolean = false,
    modifier: Modifier = Modifier,
    collapsed: Boolean = false,
    showResult: Boolean = false
) {
    // The pulse value eases from 0.72 to 1 over 1100 ms and then back, repeating for as long as
    // the panel stays composed. It scales only the header icon badge.
    val transition = rememberInfiniteTransition(label = "room_game_panel")
    val pulse by transition.animateFloat(
        initialValue = 0.72f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1100),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )
    // When the nickname is blank, the part of the JID before '@' is shown instead, so
    // "player@host" with an empty nickX displays as "player". The name is recomputed only when the
    // JID or the nickname changes.
    val playerXName = remember(game.playerX, game.nickX) {
        game.nickX.ifBlank { game.playerX.substringBefore("@") }
    }
    val playerOName = remember(game.playerO, game.nickO) {
        game.nickO.ifBlank { game.playerO.substringBefore("@") }
    }
    // Drops any resource after '/' and lowercases with Locale.US, so "Me@Host/phone" compares
    // equal to "me@host" regardless of the device's locale case rules.
    val currentBareJid = currentUserBareJid.substringBefore("/").lowercase(Locale.US)
    // Any value of next other than exactly "x" is treated as O's turn.
    val nextPlayerBareJid = if (game.next == "x") {
        game.playerX
    } else {
        game.playerO
    }
    // A turn counts as the current user's only while the game is active and the next player's JID,
    // normalised the same way, matches. For example, next "o" with playerO "ME@host" and current
    // "me@host/tab" gives true.
    val myTurn = game.active &&
        nextPlayerBareJid.substringBefore("/").lowercase(Locale.US) == currentBareJid
    // A game counts as over when either a finish time is set or its status is anything but
    // "active". This drives both the banner and the disabling of cells.
    val finished = game.finishedAt > 0L || game.status != "active"
    // Keyed on gameId, so switching to another game resets the tip to hidden. Recomposition of the
    // same game keeps the user's choice.
    var tipVisible by remember(game.gameId) { mutableStateOf(false) }

    ElevatedCard(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF312E81),
                            Color(0xFF0891B2),
                            Color(0xFFF59E0B)
                        )
                    )
                )
        ) {
            // Declared before the Column in the same Box, so the two translucent circles draw
            // behind the content. Their radii and centres scale with the card's measured size.
            Canvas(modifier = Modifier.matchParentSize()) {
                drawCircle(
                    color = Color.White.copy(alpha = 0.15f),
                    radius = size.width * 0.22f,
                    center = Offset(size.width * 0.9f, size.height * 0.1f)
                )
                drawCircle(
                    color = Color.White.copy(alpha = 0.10f),
                    radius = size.width * 0.18f,
                    center = Offset(size.width * 0.05f, size.height * 0.92f)
                )
            }

            Column(
                modifier = Modifier.padding(if (collapsed) 9.dp else 12.dp),
                verticalArrangement = Arrangement.spacedBy(if (collapsed) 7.dp else 10.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(if (collapsed) 34.dp else 42.dp)
                            .graphicsLayer {
                                // Scaling in graphicsLayer changes only how the badge is drawn,
                                // not its layout size, so the pulse never shifts the title text
                                // beside it.
                                scaleX = pulse
                                scaleY = pulse
                            }
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.20f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.SportsEsports,
                            contentDescription = null,
                            tint = Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(if (collapsed) 7.dp else 10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.room_game_live_title),
                            color = Color.White,
                            fontWeight = FontWeight.Black,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Checks are ordered so that a recorded winner or draw always wins over
                        // turn text. Only with no winner does it pick "your turn" or name the
                        // player being waited on.
                        val status = when {
                            game.winner == "draw" -> stringResource(R.string.room_game_draw)
                            game.winner == "x" -> stringResource(R.string.room_game_winner, playerXName)
                            game.winner == "o" -> stringResource(R.string.room_game_winner, playerOName)
                            myTurn -> stringResource(R.string.room_game_your_turn)
                            else -> stringResource(
                                R.string.room_game_waiting_turn,
                                if (game.next == "x") playerXName else playerOName
                            )
                        }
                        Text(
                            text = status,
                            style = if (collapsed) MaterialTheme.typography.labelMedium else MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.88f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Opens management through the caller; nothing about the game changes here.
                    IconButton(
                        onClick = onOpenManage,
                        modifier = Modifier.size(if (collapsed) 36.dp else 48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.ManageAccounts,
                            contentDescription = stringResource(R.string.room_game_manage_content_description),
                            tint = Color.White
                        )
                    }
                    // Only flips the local tip flag; the tip stays hidden while showResult is true
                    // even if the flag is on.
                    IconButton(
                        onClick = { tipVisible = !tipVisible },
                        modifier = Modifier.size(if (collapsed) 36.dp else 48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Lightbulb,
                            contentDescription = stringResource(R.string.games_tips_content_description),
                            tint = Color.White
                        )
                    }
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(if (collapsed) 36.dp else 48.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = stringResource(R.string.game_dismiss_content_description),
                            tint = Color.White
                        )
                    }
                    // Cancelling is offered only when the caller allows it, and the action itself
                    // is left to onCancel.
                    if (allowCancel) {
                        IconButton(
                            onClick = onCancel,
                            modifier = Modifier.size(if (collapsed) 36.dp else 48.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Cancel,
                                contentDescription = stringResource(R.string.game_cancel_content_description),
                                tint = Color.White
                            )
                        }
                    }
                }

                // In collapsed mode the hint is cut to two lines with an ellipsis; otherwise it
                // shows in full.
                if (tipVisible && !showResult) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.16f),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(
                            text = stringResource(R.string.room_game_hint),
                            modifier = Modifier.padding(10.dp),
                            color = Color.White,
                            style = if (collapsed) MaterialTheme.typography.labelSmall else MaterialTheme.typography.bodySmall,
                            maxLines = if (collapsed) 2 else Int.MAX_VALUE,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                // Player pills are hidden in result mode.
                if (!showResult) Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(if (collapsed) 6.dp else 8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A chip is highlighted only while the game is active and it is that player's
                    // turn. After the game ends, neither chip is highlighted.
                    PlayerPill(
                        name = playerXName,
                        label = "X",
                        active = game.active && game.next == "x",
                        collapsed = collapsed,
                        modifier = Modifier.weight(1f)
                    )
                    PlayerPill(
                        name = playerOName,
                        label = "O",
                        active = game.active && game.next == "o",
                        collapsed = collapsed,
                        modifier = Modifier.weight(1f)
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(if (collapsed) 4.dp else 6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The board string is read row-major, so a cell's index is row * 3 + col. Row
                    // 1, column 2 maps to index 5, which is also the value sent to onMove.
                    repeat(3) { row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(if (collapsed) 4.dp else 6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            repeat(3) { col ->
                                val index = row * 3 + col
                                // A board shorter than nine characters yields "" for the missing
                                // cells. Such cells draw empty and can't be tapped because they
                                // are not ".".
                                val cell = game.board.getOrNull(index)?.toString().orEmpty()
                                // A cell accepts taps only when it is the user's turn, the cell
                                // holds ".", and the game is not finished. All three must hold at
                                // once.
                                FloatingGameCell(
                                    cell = cell,
                                    enabled = myTurn && cell == "." && !finished,
                                    modifier = Modifier.weight(1f),
                                    collapsed = collapsed,
                                    showResult = showResult,
                                    onClick = { onMove(index) }
                                )
                            }
                        }
                    }
                }
                // The banner fades in and out as finished changes. Its text says draw only for a
                // "draw" winner and otherwise uses the generic finished string, since the winner's
                // name already appears in the header status.
                AnimatedVisibility(visible = finished) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.White.copy(alpha = 0.18f),
                        shape = RoundedCornerShape(16.dp)
                    ) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            Icon(
                                imageVector = Icons.Default.EmojiEvents,
                                contentDescription = null,
                                tint = Color(0xFFFFD166)
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Reads the same winner field as the header status, so both stay
                            // consistent for a draw.
                            Text(
                                text = if (game.winner == "draw") {
                                    stringResource(R.string.room_game_draw)
                                } else {
                                    stringResource(R.string.room_game_finished)
                                },
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows a player as a chip whose click does nothing, so it serves only as a label. The text is the
 * mark followed by the name, with two spaces between them, or one when collapsed; a blank name
 * shows the mark twice, as in "X  X". The active player gets the heaviest font weight and a green
 * dot instead of a faint white one.
 */
@Composable
private fun PlayerPill(
    name: String,
    label: String,
    active: Boolean,
    collapsed: Boolean,
    modifier: Modifier = Modifier
) {
    AssistChip(
        modifier = modifier,
        onClick = {},
        label = {
            val nickname = name.takeIf { it.isNotBlank() } ?: label
            Text(
                text = "$label${if (collapsed) " " else "  "}$nickname",
                fontWeight = if (active) FontWeight.Black else FontWeight.SemiBold,
                style = if (collapsed) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        leadingIcon = {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(if (active) Color(0xFF22C55E) else Color.White.copy(alpha = 0.35f))
            )
        }
    )
}

/**
 * Turns one board character into a tile. "x" and "o" match in either case and display as "X" and
 * "O", and every other value, including "." and "", displays as blank. The tile is square
 * normally, 5.4:1 when collapsed and 8.2:1 in result mode, and showResult takes precedence over
 * collapsed. Empty tiles are brighter when they can be tapped, and a disabled clickable ignores
 * taps.
 */
@Composable
private fun FloatingGameCell(cell: String, enabled: Boolean, modifier: Modifier, collapsed: Boolean, showResult: Boolean, onClick: () -> Unit) {
    val symbol = cell.lowercase(Locale.US).let { normalized ->
        when (normalized) {
            "x" -> "X"
            "o" -> "O"
            else -> ""
        }
    }
    Surface(
        modifier = modifier.aspectRatio(if (showResult) 8.2f else (if (collapsed) 5.4f else 1f)).clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(if (collapsed) 11.dp else 14.dp),
        color = when (symbol) {
            "X" -> Color(0xFFFFF7ED)
            "O" -> Color(0xFFE0F2FE)
            else -> Color.White.copy(alpha = if (enabled) 0.28f else 0.14f)
        }
    ) {
        Box(contentAlignment = Alignment.Center) {
            // Every non-X symbol gets the O colour, which has no visible effect on blank tiles
            // because their text is empty.
            Text(
                text = symbol,
                fontWeight = FontWeight.Black,
                style = MaterialTheme.typography.headlineSmall,
                color = if (symbol == "X") Color(0xFFEA580C) else Color(0xFF0284C7),
                textAlign = TextAlign.Center
            )
        }
    }
}
