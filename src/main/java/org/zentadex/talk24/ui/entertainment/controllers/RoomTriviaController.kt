/*
 * Drives a room's trivia rounds through three ad-hoc commands sent to a host that is read fresh on
 * each call, and keeps the shared activeRounds flow in step with the round parsed from each reply.
 * Each public method launches its command in the given scope and sets "ok_trivia" or "err_trivia"
 * depending on the outcome. closeTracker holds close marks under one activity id: start clears a
 * round's mark, and cancel sets it before sending, then clears it again if the command fails.
 * Rounds from replies go to the front of the list and replace any entry with the same id.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseRoomTriviaResult

internal class RoomTriviaController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val canStart: () -> Boolean,
    private val refreshBackendStatusNow: suspend (String) -> Unit,
    private val refreshBackendStatus: () -> Unit,
    private val refreshScores: () -> Unit,
    private val closeTracker: RoomActivityCloseTracker,
    private val setStatus: (String) -> Unit,
    private val activeRounds: MutableStateFlow<List<RoomTriviaRoundUi>>
) {
    /**
     * The backend status is refreshed and awaited before canStart is checked, so the gate sees
     * current state. If the gate fails, nothing is sent and no status is set. onStarted runs after
     * any successful reply, even one that parsed to no round.
     */
    fun start(title: String, onStarted: () -> Unit = {}) {
        scope.launch {
            val host = commandHostProvider()
            refreshBackendStatusNow(host)
            if (!canStart()) return@launch
            runCatching {
                parseRoomTriviaResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-trivia/start",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "title" to listOf(title.trim())
                        )
                    )
                )
            }.onSuccess { round ->
                setStatus("ok_trivia")
                if (round != null) {
                    // Drops any close mark that cancel left for this id before the round is listed
                    // again.
                    closeTracker.clearActivity(ActivityId, round.roundId)
                    // For example, a list of [B, A] and a reply for A gives [A, B], with the new A
                    // first.
                    activeRounds.value = (listOf(round) + activeRounds.value.filterNot { it.roundId == round.roundId })
                }
                refreshBackendStatus()
                onStarted()
            }.onFailure { throwable ->
                Log.e("RoomTriviaController", "Failed to start Trivia Rush", throwable)
                setStatus("err_trivia")
            }
        }
    }

    fun answer(roundId: String, answer: String, nickname: String) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomTriviaResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-trivia/answer",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "round_id" to listOf(roundId),
                            "answer" to listOf(answer.trim()),
                            "nickname" to listOf(nickname.trim())
                        )
                    )
                )
            }.onSuccess { round ->
                setStatus("ok_trivia")
                if (round != null) {
                    // An active reply moves the round to the front. An inactive one only removes
                    // it.
                    activeRounds.value = if (round.active) {
                        listOf(round) + activeRounds.value.filterNot { it.roundId == round.roundId }
                    } else {
                        activeRounds.value.filterNot { it.roundId == round.roundId }
                    }
                }
                // Scores are refreshed after every successful reply, including one with no round.
                refreshScores()
                refreshBackendStatus()
            }.onFailure { throwable ->
                Log.e("RoomTriviaController", "Failed to answer Trivia Rush", throwable)
                setStatus("err_trivia")
            }
        }
    }

    /**
     * The mark and the removal happen synchronously, before the coroutine starts, so the round
     * leaves the list at once. The round is captured first so it can be restored; it is null if
     * the id was not listed.
     */
    fun cancel(roundId: String) {
        closeTracker.markActivity(ActivityId, roundId)
        // Remove the round right away; the round is put back if the command fails.
        val cancelledRound = activeRounds.value.firstOrNull { it.roundId == roundId }
        activeRounds.value = activeRounds.value.filterNot { it.roundId == roundId }
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomTriviaResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-trivia/cancel",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "round_id" to listOf(roundId)
                        )
                    )
                )
            }.onSuccess { round ->
                setStatus("ok_trivia")
                // The reply may name a different round id. That round is also marked closed.
                if (round?.roundId != null) closeTracker.markActivity(ActivityId, round.roundId)
                // Filtering again also drops an entry with either id that start or answer added
                // back while the command was in flight.
                activeRounds.value = activeRounds.value.filterNot { it.roundId == roundId || it.roundId == round?.roundId }
                refreshBackendStatus()
                refreshScores()
            }.onFailure { throwable ->
                Log.e("RoomTriviaController", "Failed to cancel Trivia Rush", throwable)
                setStatus("err_trivia")
                // Undo the close mark from the start of cancel so the round is no longer recorded
                // as closed before the round is put back.
                closeTracker.clearActivity(ActivityId, roundId)
                // Passes the round captured before removal, which may be null, with a matcher on
                // the cancelled id.
                activeRounds.putBackCancelled(cancelledRound) { it.roundId == roundId }
            }
        }
    }

    private companion object {
        /**
         * The single key under which all close marks from this controller are recorded.
         */
        const val ActivityId = "trivia_rush"
    }
}
