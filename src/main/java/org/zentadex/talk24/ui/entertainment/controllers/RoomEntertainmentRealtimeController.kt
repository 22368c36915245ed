/*
 * Turns a realtime room event into refreshes of entertainment data. Each call schedules a delayed
 * backend-status refresh on the given scope, then asks RoomEntertainmentRealtimePlan which
 * activities to act on, passing the current backendStatuses snapshot. For each returned action it
 * calls that activity's active-game callback and, if the action asks for it, the scores callback.
 * The only state kept is the pending status job.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendActivityStatus
import org.zentadex.talk24.ui.entertainment.core.RoomEntertainmentRealtimePlan

/**
 * Each activity has two callbacks, one for the active game and one for its scores; the controller
 * only invokes them.
 */
class RoomEntertainmentRealtimeController(
    private val scope: CoroutineScope,
    private val backendStatuses: StateFlow<List<EntertainmentBackendActivityStatus>>,
    private val refreshBackendStatus: () -> Unit,
    private val refreshActiveTicTacToe: () -> Unit,
    private val refreshTicTacToeScores: () -> Unit,
    private val refreshActiveLudo: () -> Unit,
    private val refreshLudoScores: () -> Unit,
    private val refreshActiveTrivia: () -> Unit,
    private val refreshTriviaScores: () -> Unit,
    private val refreshActiveDraw: () -> Unit,
    private val refreshDrawScores: () -> Unit,
    private val refreshActiveSpin: () -> Unit,
    private val refreshSpinScores: () -> Unit,
    private val refreshActiveSlot: () -> Unit,
    private val refreshSlotScores: () -> Unit,
    private val refreshActiveVault: () -> Unit,
    private val refreshVaultScores: () -> Unit
) {
    /**
     * Holds the pending status refresh so that a later event can cancel it; it is null until the
     * first event.
     */
    private var backendStatusJob: Job? = null

    fun refreshForEvent(activityId: String = "", isResult: Boolean = false) {
        // Debounce: a newer event cancels the pending backend status refresh.
        backendStatusJob?.cancel()
        backendStatusJob = scope.launch {
            // With events 100 ms apart, three events in a row yield one status refresh, 250 ms
            // after the last event.
            delay(250L)
            refreshBackendStatus()
        }
        // The plan sees backendStatuses before the delayed refresh above has run; any activity id
        // not matched below gets no refresh.
        RoomEntertainmentRealtimePlan.actionsFor(activityId, isResult, backendStatuses.value).forEach { action ->
            when (action.activityId) {
                "spin_bottle" -> {
                    refreshActiveSpin()
                    if (action.refreshScores) refreshSpinScores()
                }
                "slot_777" -> {
                    refreshActiveSlot()
                    if (action.refreshScores) refreshSlotScores()
                }
                "ludo_wheel" -> {
                    refreshActiveLudo()
                    if (action.refreshScores) refreshLudoScores()
                }
                "tictactoe" -> {
                    refreshActiveTicTacToe()
                    if (action.refreshScores) refreshTicTacToeScores()
                }
                "draw_guess" -> {
                    refreshActiveDraw()
                    if (action.refreshScores) refreshDrawScores()
                }
                "trivia_rush" -> {
                    refreshActiveTrivia()
                    if (action.refreshScores) refreshTriviaScores()
                }
                "vault_hunt" -> {
                    refreshActiveVault()
                    if (action.refreshScores) refreshVaultScores()
                }
            }
        }
    }
}
