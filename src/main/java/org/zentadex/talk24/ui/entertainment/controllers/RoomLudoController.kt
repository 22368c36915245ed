/*
 * Sends Ludo Wheel commands for one room to a command host as XMPP ad-hoc commands and keeps a
 * shared list of active games in step with the parsed replies. Each command resolves the host
 * through commandHostProvider, sends contactJid as room_jid and sets the status to ok_ludo or
 * err_ludo. Start, join, roll and move change the list only when the reply parses to a game.
 * Cancel removes the game from the list and marks it in the close tracker before the command runs,
 * then undoes both if the command fails.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseRoomLudoResult

/**
 * The class never reads the backend status or scores itself; the callbacks let its owner reload
 * them after a command.
 */
class RoomLudoController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val canStart: () -> Boolean,
    private val refreshBackendStatusNow: suspend (String) -> Unit,
    private val refreshBackendStatus: () -> Unit,
    private val refreshScores: () -> Unit,
    private val refreshActive: () -> Unit,
    private val clearActiveRefreshJob: () -> Unit,
    private val closeTracker: RoomActivityCloseTracker,
    private val setStatus: (String) -> Unit,
    private val activeGames: MutableStateFlow<List<RoomLudoGameUi>>,
) {
    /**
     * refreshBackendStatusNow is suspending and is awaited first, so canStart sees the result of
     * that refresh; when start is not allowed the coroutine ends without setting any status.
     */
    fun start(title: String, onStarted: () -> Unit = {}) {
        scope.launch {
            val host = commandHostProvider()
            refreshBackendStatusNow(host)
            if (!canStart()) return@launch
            runCatching {
                parseRoomLudoResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-ludo/start",
                        mapOf("room_jid" to listOf(contactJid), "title" to listOf(title.trim())),
                    )
                )
            }.onSuccess { game ->
                setStatus("ok_ludo")
                // A reply that parses to null still counts as success: the list stays as it was,
                // but the backend refresh and onStarted still run.
                if (game != null) {
                    // The tracker's Ludo markings and any pending active refresh are cleared
                    // before the list is replaced by the single new game.
                    closeTracker.clearLudoGames()
                    clearActiveRefreshJob()
                    activeGames.value = listOf(game)
                }
                refreshBackendStatus()
                onStarted()
            }.onFailure { error ->
                Log.e("RoomLudoController", "Failed to start Ludo Wheel", error)
                setStatus("err_ludo")
            }
        }
    }

    /**
     * The seat is sent as a decimal string and the nickname is trimmed before sending.
     */
    fun join(gameId: String, seat: Int, nickname: String) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomLudoResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-ludo/join",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "game_id" to listOf(gameId),
                            "seat" to listOf(seat.toString()),
                            "nickname" to listOf(nickname.trim()),
                        ),
                    )
                )
            }.onSuccess { game ->
                setStatus("ok_ludo")
                // The returned game goes to the front and any older copy with the same id is
                // dropped, e.g. [B, A] with A returned gives [A', B]. Unlike roll and move, the
                // game's active flag is not checked here.
                if (game != null) activeGames.value = listOf(game) + activeGames.value.filter { it.gameId != game.gameId }
            }.onFailure { error ->
                Log.e("RoomLudoController", "Failed to join Ludo Wheel", error)
                setStatus("err_ludo")
            }
        }
    }

    fun roll(gameId: String) {
        executeGameAction(
            gameId = gameId,
            node = "talk24-ludo/roll",
            answers = mapOf("room_jid" to listOf(contactJid), "game_id" to listOf(gameId)),
            logMessage = "Failed to roll Ludo Wheel",
        )
    }

    fun movePawn(gameId: String, pawn: Int) {
        executeGameAction(
            gameId = gameId,
            node = "talk24-ludo/move",
            answers = mapOf(
                "room_jid" to listOf(contactJid),
                "game_id" to listOf(gameId),
                "pawn" to listOf(pawn.toString()),
            ),
            logMessage = "Failed to move Ludo pawn",
        )
    }

    fun cancel(gameId: String) {
        // Remove the game right away; the game is put back if the command fails.
        closeTracker.markLudoGame(gameId)
        // Runs on the calling thread before the coroutine starts, so the list is already updated
        // when cancel returns.
        clearActiveRefreshJob()
        // This snapshot is taken before the command runs. On failure only the cancelled game is
        // put back, so list changes made by other actions in the meantime stay.
        val previous = activeGames.value
        val cancelledGame = previous.firstOrNull { it.gameId == gameId }
        activeGames.value = previous.filter { it.gameId != gameId }
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomLudoResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-ludo/cancel",
                        mapOf("room_jid" to listOf(contactJid), "game_id" to listOf(gameId)),
                    )
                )
            }.onSuccess { game ->
                setStatus("ok_ludo")
                // The id in the reply is marked as well, and then the whole list is emptied, not
                // only the cancelled game.
                game?.gameId?.let { closeTracker.markLudoGame(it) }
                activeGames.value = emptyList()
                refreshBackendStatus()
                refreshScores()
            }.onFailure { error ->
                Log.e("RoomLudoController", "Failed to cancel Ludo Wheel", error)
                setStatus("err_ludo")
                // Undoes the marking made before the command so the game can appear again.
                closeTracker.clearLudoGame(gameId)
                activeGames.putBackCancelled(cancelledGame) { it.gameId == gameId }
                // Asks for a fresh active list after the local restore.
                refreshActive()
            }
        }
    }

    /**
     * Shared path for roll and move: the reply's active flag decides whether the game stays in the
     * list.
     */
    private fun executeGameAction(
        gameId: String,
        node: String,
        answers: Map<String, List<String>>,
        logMessage: String,
    ) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomLudoResult(
                    xmppManager.executeAdHocCommand(host, node, answers)
                )
            }.onSuccess { game ->
                setStatus("ok_ludo")
                if (game != null) {
                    // With [A, B]: if B comes back active, the list becomes [B', A]; if B comes
                    // back inactive, it becomes [A].
                    activeGames.value = if (game.active) {
                        listOf(game) + activeGames.value.filter { it.gameId != game.gameId }
                    } else {
                        activeGames.value.filter { it.gameId != game.gameId }
                    }
                }
                // Scores are reloaded only when a game is reported as finished; a null reply
                // reloads nothing.
                if (game?.active == false) refreshScores()
            }.onFailure { error ->
                Log.e("RoomLudoController", logMessage, error)
                setStatus("err_ludo")
            }
        }
    }
}
