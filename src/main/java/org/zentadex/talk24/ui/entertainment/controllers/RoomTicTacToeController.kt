/*
 * Runs room tic-tac-toe games by sending ad-hoc commands to a command host and mirroring each
 * parsed result into the shared activeGames flow, with the newest game first. Start, move and
 * cancel each run in a coroutine on the given scope, and each resolves the host at call time.
 * Success and failure are reported through setStatus codes, and scores are refreshed after each
 * successful command. The close tracker records games the user has closed: start clears a game's
 * mark, and cancel sets it before the command runs and clears it again if the command fails.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseRoomGameResult

class RoomTicTacToeController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val canStart: () -> Boolean,
    private val refreshBackendStatusNow: suspend (String) -> Unit,
    private val refreshScores: () -> Unit,
    private val closeTracker: RoomActivityCloseTracker,
    private val setStatus: (String) -> Unit,
    private val activeGames: MutableStateFlow<List<RoomGameUi>>,
) {
    private companion object {
        /**
         * The tracker key under which all three operations mark or clear this game's entries.
         */
        const val ActivityId = "tictactoe"
    }

    fun start(mode: String, opponent: String, nickname: String, onStarted: () -> Unit = {}) {
        scope.launch {
            val commandHost = commandHostProvider()
            refreshBackendStatusNow(commandHost)
            // The backend status is refreshed first so that canStart reads current state; when it
            // refuses, the coroutine ends without setting any status.
            if (!canStart()) return@launch
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-room-game/start",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "mode" to listOf(mode),
                        "opponent" to listOf(opponent.trim()),
                        "nickname" to listOf(nickname.trim()),
                    ),
                )
                parseRoomGameResult(form)
            }
                .onSuccess { game ->
                    setStatus("ok_room_game")
                    // A null parse result still reports success and refreshes scores, but it
                    // leaves the list unchanged and skips onStarted.
                    if (game != null) {
                        closeTracker.clearActivity(ActivityId, game.gameId)
                        // Moves the game to the front without duplicating it: with the list [B, A]
                        // and a returned A, the list becomes [A, B].
                        activeGames.value = listOf(game) + activeGames.value.filter { it.gameId != game.gameId }
                        onStarted()
                    }
                    refreshScores()
                }
                .onFailure {
                    Log.e("RoomTicTacToeController", "Failed to start room game", it)
                    setStatus("err_room_game")
                }
        }
    }

    fun playMove(gameId: String, cell: Int, nickname: String) {
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-room-game/move",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "game_id" to listOf(gameId),
                        "cell" to listOf(cell.toString()),
                        "nickname" to listOf(nickname.trim()),
                    ),
                )
                parseRoomGameResult(form)
            }
                .onSuccess { game ->
                    if (game != null) {
                        // A game that is no longer active, such as a finished one, is dropped from
                        // the list instead of being moved to the front.
                        activeGames.value = if (game.active) {
                            listOf(game) + activeGames.value.filter { it.gameId != game.gameId }
                        } else {
                            activeGames.value.filter { it.gameId != game.gameId }
                        }
                    }
                    refreshScores()
                }
                .onFailure {
                    Log.e("RoomTicTacToeController", "Failed to play room game move", it)
                    setStatus("err_room_game")
                }
        }
    }

    fun cancel(gameId: String) {
        // The game is marked closed before the network call, so it counts as closed while the
        // cancel is in flight.
        closeTracker.markActivity(ActivityId, gameId)
        // Removed right away; restored if the cancel command fails.
        val previousGames = activeGames.value
        // Null when the id is not in the list, in which case there is nothing to restore on
        // failure.
        val cancelledGame = previousGames.firstOrNull { it.gameId == gameId }
        activeGames.value = previousGames.filter { it.gameId != gameId }
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-room-game/cancel",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "game_id" to listOf(gameId),
                    ),
                )
                parseRoomGameResult(form)
            }
                .onSuccess { game ->
                    setStatus("ok_room_game")
                    game?.gameId?.let { closeTracker.markActivity(ActivityId, it) }
                    // Filters the current value rather than previousGames, so games added during
                    // the call survive. Both ids are dropped in case the returned game's id
                    // differs from the one requested.
                    activeGames.value = activeGames.value.filter { it.gameId != gameId && it.gameId != game?.gameId }
                    refreshScores()
                }
                .onFailure {
                    Log.e("RoomTicTacToeController", "Failed to cancel room game", it)
                    setStatus("err_room_game")
                    // Reverses the mark set at the start, since the game was not cancelled.
                    closeTracker.clearActivity(ActivityId, gameId)
                    // Puts back the removed game, undoing the removal made above, unless the list
                    // already holds a newer entry with this id.
                    activeGames.putBackCancelled(cancelledGame) { it.gameId == gameId }
                }
        }
    }

}
