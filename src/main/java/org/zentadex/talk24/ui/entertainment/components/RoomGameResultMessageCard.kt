/*
 * Renders a chat card announcing the outcome of a room game or activity. It picks the title, body,
 * icon, gradient and lower detail row from the message's `winner` and `activityId` strings. The
 * main composable works out display names and texts first. It then lays out a pulsing icon header
 * above a row that pairs a game-specific tile with a loser or round panel, and that panel is left
 * out on draws. Private helpers turn raw symbol strings, activity ids and board characters into
 * labels, colours and string resources, and unknown values fall back to neutral defaults.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * A result counts as a draw only when `winner` is exactly "draw". Only the ids "tictactoe",
 * "ludo_wheel" and "slot_777" get their own treatment; any other `activityId` gets the generic
 * texts and tile.
 */
@Composable
internal fun RoomGameResultMessageCard(
    message: RoomGameResultMessage,
    modifier: Modifier = Modifier,
) {
    val isDraw = message.winner == "draw"
    val isTicTacToe = message.activityId == "tictactoe"
    val isLudoWheel = message.activityId == "ludo_wheel"
    val isSlot777 = message.activityId == "slot_777"
    // For tic-tac-toe, `winner` names a side. A blank `winnerName` falls back to that side's
    // player, so winner "o" with an empty `winnerName` shows `playerO`. Any other `winner` value,
    // "draw" included, gives "". Other activities use `winnerName` unchanged, even when it is
    // blank.
    val winnerDisplayName = when {
        isTicTacToe -> when (message.winner) {
            "x" -> message.winnerName.ifBlank { message.playerX }
            "o" -> message.winnerName.ifBlank { message.playerO }
            else -> ""
        }
        else -> message.winnerName
    }
    // A blank tic-tac-toe `loserName` resolves to the opposite side's player, so winner "x" gives
    // `playerO`. No side gives "". Other activities take `loserName` as is.
    val loserDisplayName = if (isTicTacToe) {
        message.loserName.ifBlank {
            when (message.winner) {
                "x" -> message.playerO
                "o" -> message.playerX
                else -> ""
            }
        }
    } else {
        message.loserName
    }
    // The draw check comes first, so a draw in any activity, ludo_wheel or slot_777 included, gets
    // the generic draw title instead of the activity title.
    val title = if (isDraw) {
        stringResource(R.string.room_game_result_draw_title)
    } else if (isLudoWheel) {
        stringResource(R.string.ludo_wheel_result_title)
    } else if (isSlot777) {
        stringResource(R.string.slot_777_result_title)
    } else {
        stringResource(R.string.room_game_result_winner_title)
    }
    // The draw body always fills in `playerX` and `playerO`, whatever the activity. For wins, a
    // blank winner name is shown as "-" so the format string never gets an empty argument.
    val body = if (isDraw) {
        stringResource(R.string.room_game_result_draw_body, message.playerX, message.playerO)
    } else if (isLudoWheel) {
        stringResource(R.string.ludo_wheel_result_body, winnerDisplayName.ifBlank { "-" })
    } else if (isSlot777) {
        stringResource(R.string.slot_777_result_body, winnerDisplayName.ifBlank { "-" })
    } else {
        stringResource(R.string.room_game_result_winner_body, winnerDisplayName.ifBlank { "-" })
    }
    val pulseTransition = rememberInfiniteTransition(label = "room_game_result")
    // The scale runs 0.92 to 1.06 over 950 ms and then reverses, so one full grow-and-shrink cycle
    // takes 1900 ms and repeats for as long as the card is composed.
    val pulseScale by pulseTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.06f,
        animationSpec = infiniteRepeatable(
            animation = tween(950),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "result_pulse",
    )
    // A two-colour slate-to-teal gradient marks draws, and a three-colour gradient marks a win.
    val cardBrush = if (isDraw) {
        Brush.linearGradient(listOf(Color(0xFF475569), Color(0xFF0F766E)))
    } else {
        Brush.linearGradient(listOf(Color(0xFF7C3AED), Color(0xFFEC4899), Color(0xFFF59E0B)))
    }

    // The Surface is transparent, so every visible colour comes from the Column's gradient
    // background inside it.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.Transparent,
    ) {
        Column(
            modifier = Modifier
                .background(cardBrush)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .graphicsLayer {
                            scaleX = pulseScale
                            scaleY = pulseScale
                        }
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.22f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = if (isDraw) Icons.Filled.SportsEsports else Icons.Filled.EmojiEvents,
                        contentDescription = null,
                        tint = Color.White,
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // `weight(1f)` gives the text column all the width left after the 46 dp icon and
                // the 10 dp spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                    )
                    // The body is capped at two lines, with an ellipsis cutting long player names.
                    Text(
                        text = body,
                        color = Color.White.copy(alpha = 0.9f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Tic-tac-toe shows the board and slot_777 shows the reels. Every other activity,
                // ludo_wheel included, falls to the generic tile.
                if (isTicTacToe) {
                    MiniBoard(message.board, modifier = Modifier.weight(0.9f))
                } else if (isSlot777) {
                    Slot777ResultTile(message = message, modifier = Modifier.weight(0.9f))
                } else {
                    GenericActivityResultTile(
                        activityId = message.activityId,
                        isDraw = isDraw,
                        modifier = Modifier.weight(0.9f),
                    )
                }
                // The weights 0.9 and 1.1 split the space after the 10 dp gap roughly 45/55. On a
                // draw this panel is skipped, and the tile alone fills the row, because weights
                // are shared only among the children present.
                if (!isDraw) {
                    Surface(
                        modifier = Modifier.weight(1.1f),
                        shape = RoundedCornerShape(14.dp),
                        color = Color.Black.copy(alpha = 0.16f),
                    ) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.SentimentDissatisfied,
                                contentDescription = null,
                                tint = Color.White.copy(alpha = 0.78f),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Column {
                                // Only tic-tac-toe is labelled as a loser. Ludo wheel and slot use
                                // round labels, and any other activity uses the context label.
                                Text(
                                    text = stringResource(
                                        when {
                                            isTicTacToe -> R.string.room_game_result_loser_label
                                            isLudoWheel -> R.string.ludo_wheel_result_round_label
                                            isSlot777 -> R.string.slot_777_result_round_label
                                            else -> R.string.room_activity_result_context_label
                                        },
                                    ),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = Color.White.copy(alpha = 0.72f),
                                )
                                // Ludo wheel and slot show `roundTitle`, falling back to `gameId`
                                // when it is blank. Every other activity shows the loser name or
                                // "-", even though its label is the context label.
                                Text(
                                    text = if (!isLudoWheel && !isSlot777) {
                                        loserDisplayName.ifBlank { "-" }
                                    } else {
                                        message.roundTitle.ifBlank { message.gameId }
                                    },
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a fixed 86 dp tile with a gamepad icon on draws or a trophy otherwise. Below the icon sits
 * the activity's localized title, wrapped in the activity label format. `activityTitleRes`
 * resolves ids it does not recognise to the hub title.
 */
@Composable
private fun GenericActivityResultTile(
    activityId: String,
    isDraw: Boolean,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.height(86.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.18f),
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                imageVector = if (isDraw) Icons.Filled.SportsEsports else Icons.Filled.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = stringResource(
                    R.string.room_activity_result_activity_label,
                    stringResource(activityTitleRes(activityId)),
                ),
                style = MaterialTheme.typography.labelMedium,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun Slot777ResultTile(
    message: RoomGameResultMessage,
    modifier: Modifier = Modifier,
) {
    // Always show three reels, padding missing ones with "?"
    val symbols = (message.reels + List(3) { "?" }).take(3)
    Surface(
        modifier = modifier.height(92.dp),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.18f),
    ) {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each reel gets `weight(1f)`, so the three cells split the tile's width evenly,
                // less two 4 dp gaps.
                symbols.forEach { symbol ->
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(36.dp),
                        shape = RoundedCornerShape(9.dp),
                        color = Color.White.copy(alpha = 0.88f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = slotResultSymbolLabel(symbol),
                                color = slotResultSymbolColor(symbol),
                                fontWeight = FontWeight.Black,
                                maxLines = 1,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = stringResource(
                    R.string.room_activity_result_activity_label,
                    stringResource(R.string.entertainment_slot_777_title),
                ),
                style = MaterialTheme.typography.labelSmall,
                color = Color.White,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Matches full symbol names or short codes without regard to case, so "Cherry" and "c" both give
 * "C". An unknown symbol shows its first two characters in upper case, so "lemon" gives "LE". The
 * "?" padding reel also lands in the else branch and stays "?". A blank symbol such as "  "
 * becomes "?" as well.
 */
private fun slotResultSymbolLabel(symbol: String): String {
    return when (symbol.lowercase()) {
        "cherry", "c" -> "C"
        "bell", "b" -> "B"
        "star", "*" -> "*"
        "diamond", "<>" -> "<>"
        "7" -> "7"
        "coin", "o" -> "O"
        else -> symbol.take(2).uppercase().ifBlank { "?" }
    }
}

/**
 * Uses the same case-insensitive keys as `slotResultSymbolLabel`, so a symbol's label and colour
 * always come from the same branch. Unknown symbols, including the "?" padding, get slate grey.
 */
private fun slotResultSymbolColor(symbol: String): Color {
    return when (symbol.lowercase()) {
        "cherry", "c" -> Color(0xFFE11D48)
        "bell", "b" -> Color(0xFFD97706)
        "star", "*" -> Color(0xFFF59E0B)
        "diamond", "<>" -> Color(0xFF2563EB)
        "7" -> Color(0xFFDC2626)
        "coin", "o" -> Color(0xFF16A34A)
        else -> Color(0xFF334155)
    }
}

/**
 * Matching is exact and case-sensitive, so "TicTacToe" or any unlisted id resolves to the hub
 * title.
 */
private fun activityTitleRes(activityId: String): Int {
    return when (activityId) {
        "spin_bottle" -> R.string.entertainment_spin_bottle_title
        "slot_777" -> R.string.entertainment_slot_777_title
        "ludo_wheel" -> R.string.entertainment_ludo_wheel_title
        "tictactoe" -> R.string.entertainment_tictactoe_title
        "draw_guess" -> R.string.entertainment_draw_guess_title
        "trivia_rush" -> R.string.entertainment_trivia_rush_title
        "vault_hunt" -> R.string.entertainment_vault_hunt_title
        else -> R.string.entertainment_hub_title
    }
}

/**
 * Reads `board` as a row-major string of nine cells. The cell at row r and column c is at index
 * r*3+c, so row 1, column 2 reads index 5. A short string leaves the missing cells empty through
 * `getOrNull`, and characters past index 8 are ignored.
 */
@Composable
private fun MiniBoard(
    board: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        repeat(3) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(3) { col ->
                    val mark = board.getOrNull(row * 3 + col)?.toString()?.uppercase().orEmpty()
                        .let { cell -> if (cell == "X" || cell == "O") cell else "" }
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(26.dp),
                        shape = RoundedCornerShape(7.dp),
                        color = Color.White.copy(alpha = if (mark.isBlank()) 0.16f else 0.92f),
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            // X is orange and anything else is blue. Empty cells show no text, so
                            // in practice the blue only ever colours O.
                            Text(
                                text = mark,
                                color = if (mark == "X") Color(0xFFEA580C) else Color(0xFF0284C7),
                                fontWeight = FontWeight.Black,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}
