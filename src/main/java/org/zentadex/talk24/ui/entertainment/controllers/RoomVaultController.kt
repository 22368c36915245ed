package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseRoomVaultResult

/**
 * Each public method launches a coroutine in the given scope that sends one ad-hoc command for the
 * room contactJid to the host from commandHostProvider. Status is reported through setStatus, and
 * the visible rounds live in the shared activeRounds flow. closeTracker entries are keyed by
 * ActivityId plus roundId.
 */
class RoomVaultController(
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
    private val activeRounds: MutableStateFlow<List<RoomVaultRoundUi>>,
) {
    /**
     * onStarted runs only after the command succeeds, not when canStart returns false or the
     * command throws.
     */
    fun start(
        title: String,
        onStarted: () -> Unit = {},
    ) {
        scope.launch {
            val commandHost = commandHostProvider()
            // The backend status refresh is awaited before canStart is checked, so the check sees
            // the host's current state. If canStart is false, the coroutine ends without setting
            // any status.
            refreshBackendStatusNow(commandHost)
            if (!canStart()) return@launch
            runCatching {
                parseRoomVaultResult(xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-vault/start",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "title" to listOf(title.trim()),
                    ),
                ))
            }.onSuccess { round ->
                setStatus("ok_vault")
                // A null parse result still counts as success: the status is set and the refresh
                // callbacks run, but the list is left unchanged.
                round?.let {
                    // Clears the mark that cancel sets for this round id.
                    closeTracker.clearActivity(ActivityId, it.roundId)
                    // The returned round goes to the front and replaces any entry with the same
                    // id. For example, [A, B] with reply B becomes [B, A], and a new round C gives
                    // [C, A, B].
                    activeRounds.value = listOf(it) + activeRounds.value.filterNot { item -> item.roundId == it.roundId }
                }
                refreshBackendStatus()
                onStarted()
            }.onFailure {
                Log.e("RoomVaultController", "Failed to start Vault Hunt", it)
                setStatus("err_vault")
            }
        }
    }

    /**
     * The key is sent as the "answer" field. Key and nickname are trimmed, while roundId is sent
     * unchanged.
     */
    fun unlock(
        roundId: String,
        key: String,
        nickname: String,
    ) {
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                parseRoomVaultResult(xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-vault/unlock",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                        "answer" to listOf(key.trim()),
                        "nickname" to listOf(nickname.trim()),
                    ),
                ))
            }.onSuccess { round ->
                setStatus("ok_vault")
                round?.let {
                    activeRounds.value =
                        if (it.active) {
                            // A reply that is still active moves to the front, replacing its old
                            // entry. An inactive reply only removes the entry, so a round that
                            // ended on this unlock leaves the list.
                            listOf(it) + activeRounds.value.filterNot { current -> current.roundId == it.roundId }
                        } else {
                            activeRounds.value.filterNot { current -> current.roundId == it.roundId }
                        }
                }
                // Scores are refreshed before backend status here, while cancel refreshes them in
                // the reverse order.
                refreshScores()
                refreshBackendStatus()
            }.onFailure {
                Log.e("RoomVaultController", "Failed to unlock Vault Hunt", it)
                setStatus("err_vault")
            }
        }
    }

    fun cancel(roundId: String) {
        // The round is marked closed before the command is sent; the failure branch clears the
        // mark and puts back the round captured here.
        closeTracker.markActivity(ActivityId, roundId)
        // Remove the round right away; the round is put back if the command fails.
        val previousRounds = activeRounds.value
        // This is read before the coroutine starts, so a failure restores the round as it looked
        // when cancel was called. It is null if the id was not listed.
        val cancelledRound = previousRounds.firstOrNull { item -> item.roundId == roundId }
        activeRounds.value = previousRounds.filterNot { item -> item.roundId == roundId }
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                parseRoomVaultResult(xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-vault/cancel",
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "round_id" to listOf(roundId),
                    ),
                ))
            }.onSuccess { round ->
                setStatus("ok_vault")
                // The reply's round id can differ from the requested one, and both are marked and
                // removed. For example, cancelling X with reply Y removes both X and Y.
                round?.roundId?.let { closeTracker.markActivity(ActivityId, it) }
                // This filters the current value, not previousRounds, so rounds added by start or
                // unlock while the command ran are kept.
                activeRounds.value =
                    activeRounds.value.filterNot {
                        it.roundId == roundId || it.roundId == round?.roundId
                    }
                refreshBackendStatus()
                refreshScores()
            }.onFailure {
                Log.e("RoomVaultController", "Failed to cancel Vault Hunt", it)
                setStatus("err_vault")
                // Undoes the mark set before the launch, then the round captured earlier is
                // restored.
                closeTracker.clearActivity(ActivityId, roundId)
                activeRounds.putBackCancelled(cancelledRound) { it.roundId == roundId }
            }
        }
    }

    private companion object {
        /**
         * Key under which this controller marks and clears rounds in closeTracker.
         */
        const val ActivityId = "vault_hunt"
    }
}
