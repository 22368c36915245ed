/*
 * Decides which active room game may be stopped after inactivity, and times that stop.
 * buildRoomGameIdleStopRequest scans the game lists in a fixed order and returns a request, or
 * null; the request's key encodes the game's visible state. RoomGameIdleStopEffect restarts a
 * five-minute wait whenever that key changes. ludoPawnCanMoveInRoom separately encodes whether a
 * Ludo pawn can use a roll.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import java.util.Locale

/**
 * 300,000 ms; any change of the request key within this window resets the wait.
 */
private const val ROOM_GAME_IDLE_TIMEOUT_MS = 5 * 60 * 1_000L

// Picks the first active game the current user may stop; the key captures its state so the idle timer restarts on every change.
fun buildRoomGameIdleStopRequest(
    canManageRoom: Boolean,
    currentBareJid: String,
    ticTacToeGames: List<RoomGameUi>,
    ludoGames: List<RoomLudoGameUi>,
    triviaRounds: List<RoomTriviaRoundUi>,
    drawRounds: List<RoomDrawRoundUi>,
    spinRounds: List<RoomSpinRoundUi>,
    slotRounds: List<RoomSpinRoundUi>,
    vaultRounds: List<RoomVaultRoundUi>
): RoomGameIdleStopRequest? {
    // Kinds are checked in a fixed priority order, and only the first active item of each list is
    // considered; if the user may not stop it, the search moves on to the next kind.
    ticTacToeGames.firstOrNull { it.active }?.let { game ->
        val playerX = game.playerX.substringBefore("/").lowercase(Locale.US)
        if (canManageRoom || playerX == currentBareJid) {
            val moveKey = "${game.gameId}:${game.board}:${game.next}:${game.status}:${game.winner}:${game.finishedAt}"
            return RoomGameIdleStopRequest(RoomGameIdleKind.TicTacToe, game.gameId, "tictactoe:$moveKey")
        }
    }
    ludoGames.firstOrNull { it.active }?.let { game ->
        val fallbackSeat = game.seats.firstOrNull { it.seat == 1 }?.player?.substringBefore("/")?.lowercase(Locale.US).orEmpty()
        if (canManageRoom || fallbackSeat == currentBareJid) {
            val seatKey = game.seats.joinToString(";") { seat ->
                "${seat.seat},${seat.player.substringBefore("/")},${seat.pawns.joinToString(".")},${seat.score}"
            }
            val moveKey = "${game.gameId}:${game.currentSeat}:${game.lastRoll}:${game.actionRoll}:${game.actionType}:${game.winner}:${game.sixStreak}:$seatKey"
            return RoomGameIdleStopRequest(RoomGameIdleKind.Ludo, game.gameId, "ludo:$moveKey")
        }
    }
    // Trivia, spin, slot and vault rounds can be stopped only by room managers.
    triviaRounds.firstOrNull { it.active }?.takeIf { canManageRoom }?.let { round ->
        val moveKey = "${round.roundId}:${round.question}:${round.choices.joinToString("|")}:${round.winner}:${round.finishedAt}"
        return RoomGameIdleStopRequest(RoomGameIdleKind.Trivia, round.roundId, "trivia:$moveKey")
    }
    drawRounds.firstOrNull { it.active }?.let { round ->
        val artist = round.owner.substringBefore("/").lowercase(Locale.US)
        if (canManageRoom || artist == currentBareJid) {
            val moveKey = "${round.roundId}:${round.prompt}:${round.drawing}:${round.winner}:${round.finishedAt}"
            return RoomGameIdleStopRequest(RoomGameIdleKind.DrawGuess, round.roundId, "draw:$moveKey")
        }
    }
    spinRounds.firstOrNull { it.active }?.takeIf { canManageRoom }?.let { round ->
        val moveKey = "${round.roundId}:${round.prompt}:${round.choices.joinToString("|")}:${round.winner}:${round.finishedAt}"
        return RoomGameIdleStopRequest(RoomGameIdleKind.SpinBottle, round.roundId, "spin:$moveKey")
    }
    slotRounds.firstOrNull { it.active }?.takeIf { canManageRoom }?.let { round ->
        val moveKey = "${round.roundId}:${round.prompt}:${round.winner}:${round.finishedAt}"
        return RoomGameIdleStopRequest(RoomGameIdleKind.Slot777, round.roundId, "slot:$moveKey")
    }
    vaultRounds.firstOrNull { it.active }?.takeIf { canManageRoom }?.let { round ->
        val moveKey = "${round.roundId}:${round.prompt}:${round.choices.joinToString("|")}:${round.winner}:${round.finishedAt}"
        return RoomGameIdleStopRequest(RoomGameIdleKind.VaultHunt, round.roundId, "vault:$moveKey")
    }
    return null
}

@Composable
fun RoomGameIdleStopEffect(
    isGroupChat: Boolean,
    request: RoomGameIdleStopRequest?,
    onStop: (RoomGameIdleStopRequest) -> Unit
) {
    LaunchedEffect(request?.key) {
        val current = request ?: return@LaunchedEffect
        // Outside group chats no timer runs, even when a request exists.
        if (!isGroupChat) return@LaunchedEffect
        delay(ROOM_GAME_IDLE_TIMEOUT_MS)
        // After a full wait with an unchanged key, the request captured at launch is passed on.
        onStop(current)
    }
}

/**
 * Position -1 is a pawn still at base and 57 is the end; from 54 a roll of 3 reaches 57 and moves,
 * while a roll of 4 would overshoot and does not.
 */
fun ludoPawnCanMoveInRoom(position: Int, roll: Int): Boolean {
    return when {
        position == -1 -> roll == 6
        position >= 57 -> false
        position + roll <= 57 -> true
        else -> false
    }
}
