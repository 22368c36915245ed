/*
 * Drives one chat room's Spin the Bottle rounds by sending ad hoc commands (start, spin, cancel)
 * to the host from commandHostProvider, each inside a coroutine on the given scope. Each reply
 * goes through parseRoomSpinResult, and the resulting round, if any, updates activeRounds: the
 * touched round goes first and any older entry with the same roundId is replaced. Every outcome is
 * reported through setStatus as "ok_spin" or "err_spin", and successes then run the refresh
 * callbacks. cancel changes the list and marks the round in closeTracker before sending, and
 * undoes the mark if the command fails.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseRoomSpinResult

class RoomSpinController(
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
    private val activeRounds: MutableStateFlow<List<RoomSpinRoundUi>>
) {
    /**
     * The backend status refresh is awaited before canStart is read, so the check sees the current
     * state; if it returns false, no command is sent and onStarted is never called.
     */
    fun start(title: String, onStarted: () -> Unit = {}) {
        scope.launch {
            val host = commandHostProvider()
            refreshBackendStatusNow(host)
            if (!canStart()) return@launch
            // Exceptions from both the command and the parsing end up in onFailure, so a failure
            // only logs and sets "err_spin".
            runCatching {
                parseRoomSpinResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-spin/start",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "title" to listOf(title.trim())
                        )
                    )
                )
            }.onSuccess { created ->
                setStatus("ok_spin")
                // A null parse result still counts as success: status, backend refresh and
                // onStarted all run, but the list is left unchanged.
                created?.let { round ->
                    closeTracker.clearActivity(ActivityId, round.roundId)
                    // For example, with the list [A, B], a created round B gives [B, A].
                    activeRounds.value =
                        listOf(round) + activeRounds.value.filterNot { it.roundId == round.roundId }
                }
                refreshBackendStatus()
                onStarted()
            }.onFailure { e ->
                Log.e("RoomSpinController", "Failed to start Spin the Bottle", e)
                setStatus("err_spin")
            }
        }
    }

    /**
     * Unlike start, this does not refresh the backend status or check canStart before sending.
     */
    fun spin(roundId: String, nickname: String) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomSpinResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-spin/spin",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "round_id" to listOf(roundId),
                            "nickname" to listOf(nickname.trim())
                        )
                    )
                )
            }.onSuccess { updated ->
                setStatus("ok_spin")
                // An active round moves to the front with its new data; an inactive round or a
                // null result takes the round out of the list.
                activeRounds.value = if (updated?.active == true) {
                    listOf(updated) +
                        activeRounds.value.filterNot { it.roundId == updated.roundId }
                } else {
                    // Both ids are matched because a null reply has no roundId and the reply's id
                    // may differ from the one requested; for example, "r1" with a null reply
                    // removes only "r1".
                    activeRounds.value.filterNot {
                        it.roundId == roundId || it.roundId == updated?.roundId
                    }
                }
                refreshScores()
                refreshBackendStatus()
            }.onFailure { e ->
                Log.e("RoomSpinController", "Failed to spin bottle", e)
                setStatus("err_spin")
            }
        }
    }

    fun cancel(roundId: String) {
        // Remove the round right away; the round is put back if the command fails.
        closeTracker.markActivity(ActivityId, roundId)
        val previous = activeRounds.value
        // Kept so that the failure path can restore it; this is null when the id was not in the
        // list.
        val cancelledRound = previous.firstOrNull { it.roundId == roundId }
        activeRounds.value = previous.filterNot { it.roundId == roundId }
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomSpinResult(
                    xmppManager.executeAdHocCommand(
                        host,
                        "talk24-spin/cancel",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "round_id" to listOf(roundId)
                        )
                    )
                )
            }.onSuccess { cancelled ->
                setStatus("ok_spin")
                // Also marks the id the backend returned, since it can differ from the requested
                // one.
                cancelled?.roundId?.let { closeTracker.markActivity(ActivityId, it) }
                activeRounds.value = activeRounds.value.filterNot {
                    it.roundId == roundId || it.roundId == cancelled?.roundId
                }
                refreshBackendStatus()
                refreshScores()
            }.onFailure { e ->
                Log.e("RoomSpinController", "Failed to cancel Spin the Bottle", e)
                setStatus("err_spin")
                // Undoes the close mark that was set before the command was sent.
                closeTracker.clearActivity(ActivityId, roundId)
                // Puts back the removed round, unless the list already holds a newer entry with
                // this id.
                activeRounds.putBackCancelled(cancelledRound) { it.roundId == roundId }
            }
        }
    }

    private companion object {
        /**
         * The single key under which closeTracker marks and clears every spin round.
         */
        const val ActivityId = "spin_bottle"
    }
}
