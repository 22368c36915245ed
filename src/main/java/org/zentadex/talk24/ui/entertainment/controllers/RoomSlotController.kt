/*
 * Runs a room slot game by sending ad-hoc commands to a host over XMPP and merging the parsed
 * results into shared flows of active rounds and the last finished round. Each action launches a
 * coroutine on the given scope and asks for the host again each time. On success it sets the
 * "ok_slot" status and calls the refresh callbacks, and on failure it logs the error and sets
 * "err_slot". A close tracker keyed by this game's activity id is cleared when a round starts and
 * marked when one is cancelled, and cancel removes the round from the list before the server
 * answers.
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

class RoomSlotController(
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
    private val activeRounds: MutableStateFlow<List<RoomSpinRoundUi>>,
    private val lastResult: MutableStateFlow<RoomSpinRoundUi?>,
) {
    /**
     * The command is sent only if canStart() returns true after a status refresh of the same host;
     * otherwise nothing runs and no status is set.
     */
    fun start(title: String, onStarted: () -> Unit = {}) {
        scope.launch {
            val host = commandHostProvider()
            // This refresh is awaited before the check, so canStart judges against backend state
            // fetched for this host.
            refreshBackendStatusNow(host)
            if (canStart()) {
                runCatching {
                    parseRoomSpinResult(xmppManager.executeAdHocCommand(
                        host,
                        "talk24-slot/start",
                        mapOf(
                            "room_jid" to listOf(contactJid),
                            "title" to listOf(title.trim()),
                        ),
                    ))
                }.onSuccess { result ->
                    setStatus("ok_slot")
                    // The previous result is cleared whenever a start succeeds, even if the reply
                    // parses to null.
                    lastResult.value = null
                    if (result != null) {
                        closeTracker.clearActivity(ActivityId, result.roundId)
                        // The new round goes to the front and any stale entry with the same id is
                        // dropped, so ids stay unique; for example, [B, A] plus a new A gives [A,
                        // B].
                        activeRounds.value = listOf(result) + activeRounds.value.filter {
                            it.roundId != result.roundId
                        }
                    }
                    refreshBackendStatus()
                    // onStarted runs only after a successful start, never on failure or when
                    // canStart is false.
                    onStarted()
                }.onFailure {
                    Log.e("RoomSlotController", "Failed to start Slot 777 Jackpot", it)
                    setStatus("err_slot")
                }
            }
        }
    }

    fun spin(roundId: String, nickname: String) {
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomSpinResult(xmppManager.executeAdHocCommand(
                    host,
                    "talk24-slot/spin",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                        "nickname" to listOf(nickname.trim()),
                    ),
                ))
            }.onSuccess { result ->
                setStatus("ok_slot")
                // A null result is not active, so it takes the else branch and clears lastResult
                // to null.
                if (result?.active == true) {
                    activeRounds.value = listOf(result) + activeRounds.value.filter {
                        it.roundId != result.roundId
                    }
                } else {
                    // The round has ended, so it becomes the last result, and both the requested
                    // id and the returned id are removed in case they differ.
                    lastResult.value = result
                    activeRounds.value = activeRounds.value.filter {
                        it.roundId != roundId && it.roundId != result?.roundId
                    }
                }
                refreshScores()
                refreshBackendStatus()
            }.onFailure {
                Log.e("RoomSlotController", "Failed to spin Slot 777 Jackpot", it)
                setStatus("err_slot")
            }
        }
    }

    fun cancel(roundId: String) {
        // Remove the round right away; restored below if the server call fails.
        closeTracker.markActivity(ActivityId, roundId)
        // This snapshot is taken before removal so the failure path can restore the exact entry;
        // cancelledRound is null if the id was not listed.
        val previous = activeRounds.value
        val cancelledRound = previous.firstOrNull { it.roundId == roundId }
        activeRounds.value = previous.filter { it.roundId != roundId }
        scope.launch {
            val host = commandHostProvider()
            runCatching {
                parseRoomSpinResult(xmppManager.executeAdHocCommand(
                    host,
                    "talk24-slot/cancel",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                    ),
                ))
            }.onSuccess { result ->
                setStatus("ok_slot")
                // The id returned by the server is marked as well, since it may differ from the
                // requested one.
                result?.roundId?.let { closeTracker.markActivity(ActivityId, it) }
                lastResult.value = result
                activeRounds.value = activeRounds.value.filter {
                    it.roundId != roundId && it.roundId != result?.roundId
                }
                refreshBackendStatus()
                refreshScores()
            }.onFailure {
                Log.e("RoomSlotController", "Failed to cancel Slot 777 Jackpot", it)
                setStatus("err_slot")
                // Clearing the mark set before the call means the round is no longer treated as
                // closed.
                closeTracker.clearActivity(ActivityId, roundId)
                // Puts back the removed round, unless the list already holds a newer entry with
                // this id, and lifts the close mark.
                activeRounds.putBackCancelled(cancelledRound) { it.roundId == roundId }
            }
        }
    }

    private companion object {
        /**
         * This one id scopes every tracker call in this controller to this game's rounds.
         */
        const val ActivityId = "slot_777"
    }
}
