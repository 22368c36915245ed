/*
 * Runs a room's Draw & Guess rounds by sending ad hoc commands to a command host and merging each
 * parsed round reply into a shared list of active rounds. Each public method launches a coroutine
 * in the given scope, reads the host at call time, and sends the room JID plus its own answers.
 * Success sets status "ok_draw" and asks for a backend status refresh, plus a score refresh after
 * guesses and cancels. Any exception from the command or the parse is logged and sets "err_draw".
 * A close tracker records rounds the user closed: cancel marks them, and a started round or a
 * failed cancel clears the mark.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseRoomDrawResult

/**
 * activeRounds is shared with the caller and kept newest first, with at most one entry per round
 * id after each merge here.
 */
class RoomDrawController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val canStart: () -> Boolean,
    private val refreshBackendStatusNow: suspend (String) -> Unit,
    private val refreshBackendStatus: () -> Unit,
    private val refreshScores: () -> Unit,
    private val closeTracker: RoomActivityCloseTracker,
    private val setStatus: (String?) -> Unit,
    private val activeRounds: MutableStateFlow<List<RoomDrawRoundUi>>,
) {
    private companion object {
        /**
         * The single key under which every round of this controller is marked or cleared in
         * closeTracker.
         */
        const val ActivityId = "draw_guess"
    }

    fun start(title: String, onStarted: () -> Unit = {}) {
        scope.launch {
            val host = commandHostProvider()
            // Refreshes status and waits for it before reading canStart, so the gate sees fresh
            // backend state; a false gate returns with no status message.
            refreshBackendStatusNow(host)
            if (!canStart()) return@launch
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = host,
                    node = "talk24-draw/start",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "title" to listOf(title.trim()),
                    ),
                )
                // A null parse result still counts as success: status becomes "ok_draw" but the
                // list is left unchanged.
                parseRoomDrawResult(form)
            }.onSuccess { round ->
                setStatus("ok_draw")
                if (round != null) {
                    // Clears any earlier close mark for this round id so the new round is not
                    // treated as closed.
                    closeTracker.clearActivity(ActivityId, round.roundId)
                    // Moves the reply to the front and drops older copies, e.g. [A, B] plus reply
                    // B gives [B, A].
                    activeRounds.value = listOf(round) + activeRounds.value.filterNot {
                        it.roundId == round.roundId
                    }
                }
                refreshBackendStatus()
                // Runs only after a successful command, never on failure.
                onStarted()
            }.onFailure {
                Log.e("RoomDrawController", "Failed to start Draw & Guess", it)
                setStatus("err_draw")
            }
        }
    }

    fun guess(roundId: String, guess: String, nickname: String) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = host,
                    node = "talk24-draw/guess",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                        "answer" to listOf(guess.trim()),
                        "nickname" to listOf(nickname.trim()),
                    ),
                )
                parseRoomDrawResult(form)
            }.onSuccess { round ->
                setStatus("ok_draw")
                if (round != null) {
                    // A round the reply reports as inactive is removed, e.g. after a correct
                    // guess; an active one is moved to the front.
                    activeRounds.value = if (round.active) {
                        listOf(round) + activeRounds.value.filterNot { it.roundId == round.roundId }
                    } else {
                        activeRounds.value.filterNot { it.roundId == round.roundId }
                    }
                }
                refreshScores()
                refreshBackendStatus()
            }.onFailure {
                Log.e("RoomDrawController", "Failed to guess Draw & Guess", it)
                setStatus("err_draw")
            }
        }
    }

    /**
     * The drawing string is sent as given, without trimming.
     */
    fun updateStrokes(roundId: String, encodedDrawing: String, nickname: String) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = host,
                    node = "talk24-draw/strokes",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                        "drawing" to listOf(encodedDrawing),
                        "nickname" to listOf(nickname.trim()),
                    ),
                )
                parseRoomDrawResult(form)
            }.onSuccess { round ->
                setStatus("ok_draw")
                if (round != null) {
                    // Same merge as start, but the close mark is left untouched.
                    activeRounds.value = listOf(round) + activeRounds.value.filterNot {
                        it.roundId == round.roundId
                    }
                }
                refreshBackendStatus()
            }.onFailure {
                Log.e("RoomDrawController", "Failed to update Draw & Guess strokes", it)
                setStatus("err_draw")
            }
        }
    }

    fun cancel(roundId: String) {
        // The mark is set right away, before the command is sent.
        closeTracker.markActivity(ActivityId, roundId)
        // Remove the round right away; the round is put back if the command fails.
        val previous = activeRounds.value
        // Null when the id is not in the list; nothing can then be put back on failure.
        val cancelledRound = previous.firstOrNull { it.roundId == roundId }
        activeRounds.value = previous.filterNot { it.roundId == roundId }
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    jid = host,
                    node = "talk24-draw/cancel",
                    answers = mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                    ),
                )
                parseRoomDrawResult(form)
            }.onSuccess { round ->
                setStatus("ok_draw")
                // The reply may name a round id; it is marked as closed too.
                round?.roundId?.let { closeTracker.markActivity(ActivityId, it) }
                // Removes both the requested id and any id in the reply, in case a merge ran while
                // the command was in flight.
                activeRounds.value = activeRounds.value.filterNot {
                    it.roundId == roundId || it.roundId == round?.roundId
                }
                refreshBackendStatus()
                refreshScores()
            }.onFailure {
                Log.e("RoomDrawController", "Failed to cancel Draw & Guess", it)
                setStatus("err_draw")
                // Clears the close mark so the round counts as open again.
                closeTracker.clearActivity(ActivityId, roundId)
                // Puts back the removed round, unless the list already holds a newer entry with
                // this id.
                activeRounds.putBackCancelled(cancelledRound) { it.roundId == roundId }
            }
        }
    }
}
