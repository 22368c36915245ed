/*
 * Drives one room's audio stage through ad-hoc commands and exposes the result as two flows the UI
 * can watch: `stage` and `token`. Each public action launches a coroutine in the given scope and
 * resolves the command host only when that coroutine runs. `refreshStatus` fetches and parses the
 * stage, then lets `audioStageTokenActionAfterStatusRefresh` decide whether the token is cleared,
 * fetched again or kept. Changing actions go through `execute`, which reports a status key and, on
 * success, calls `refreshStatus` so `stage` follows the server. A failed status or token fetch
 * resets the flows to defaults, while a failed change only reports an error key.
 */
package org.zentadex.talk24.ui.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi

/**
 * `contactJid` is sent as `room_jid` with every command. Both flows are public and mutable, so
 * callers can also write to them directly.
 */
class RoomAudioStageController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val currentBareJidProvider: () -> String?,
    private val setStatus: (String) -> Unit,
    val stage: MutableStateFlow<RoomAudioStageUi>,
    val token: MutableStateFlow<RoomAudioStageTokenUi>,
) {
    fun refreshStatus() {
        scope.launch {
            // The provider is read inside the coroutine, so a host change applies to the next
            // launched command, not to one already running.
            val commandHost = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-room-audio-stage/status",
                    roomAnswers(),
                )
                parseRoomAudioStage(form)
            }.onSuccess { parsed ->
                stage.value = parsed
                // The choice uses the freshly parsed stage, the token as it is now and the user's
                // bare JID, with a null JID passed as an empty string.
                when (audioStageTokenActionAfterStatusRefresh(parsed, token.value, currentBareJidProvider().orEmpty())) {
                    RoomAudioStageTokenAction.Clear ->
                        token.value = RoomAudioStageTokenUi()
                    // `refreshToken` launches its own coroutine, so the token updates later, after
                    // this handler has returned.
                    RoomAudioStageTokenAction.Refresh -> refreshToken()
                    RoomAudioStageTokenAction.Keep -> Unit
                }
            }.onFailure {
                // A failed command and a failed parse both land here and reset both flows, so no
                // stale stage or token stays visible.
                stage.value = RoomAudioStageUi()
                token.value = RoomAudioStageTokenUi()
            }
        }
    }

    /**
     * On failure the token is reset to its default, not kept.
     */
    fun refreshToken() {
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-room-audio-stage/token",
                    roomAnswers(),
                )
                parseRoomAudioStageToken(form)
            }.onSuccess {
                token.value = it
            }.onFailure {
                token.value = RoomAudioStageTokenUi()
            }
        }
    }

    fun clearToken() {
        token.value = RoomAudioStageTokenUi()
    }

    /**
     * Only the text fields are trimmed; `guestSeats` is sent as a decimal string with no range
     * check here.
     */
    fun save(title: String, phrase: String, guestSeats: Int) {
        execute(
            node = "talk24-room-audio-stage/config-set",
            answers = roomAnswers() + mapOf(
                "title" to listOf(title.trim()),
                "phrase" to listOf(phrase.trim()),
                "guest_seats" to listOf(guestSeats.toString()),
            ),
            successStatus = "ok_audio_stage",
        )
    }

    /**
     * Stopping (`live` = false) also clears the token on success; going live keeps it until the
     * status refresh decides.
     */
    fun setLive(live: Boolean) {
        execute(
            node = "talk24-room-audio-stage/live-set",
            answers = roomAnswers() + ("live" to listOf(live.toString())),
            successStatus = if (live) "ok_audio_stage_live" else "ok_audio_stage_stop",
            clearTokenOnSuccess = !live,
        )
    }

    fun requestSeat(seatIndex: Int) {
        executeSeatAction("talk24-room-audio-stage/request-seat", seatIndex, successStatus = "ok_audio_stage_request")
    }

    fun approveSeat(seatIndex: Int, occupant: String) {
        executeSeatAction(
            "talk24-room-audio-stage/approve-seat",
            seatIndex,
            mapOf("occupant" to listOf(occupant)),
            "ok_audio_stage_approve",
        )
    }

    fun inviteSeat(seatIndex: Int, occupant: String, nickname: String) {
        executeSeatAction(
            "talk24-room-audio-stage/invite-seat",
            seatIndex,
            mapOf(
                "occupant" to listOf(occupant),
                "nickname" to listOf(nickname),
            ),
            "ok_audio_stage_invite",
        )
    }

    fun leaveSeat(seatIndex: Int) {
        executeSeatAction(
            "talk24-room-audio-stage/leave-seat",
            seatIndex,
            successStatus = "ok_audio_stage_leave",
            clearTokenOnSuccess = true,
        )
    }

    fun clearSeat(seatIndex: Int) {
        executeSeatAction("talk24-room-audio-stage/clear-seat", seatIndex, successStatus = "ok_audio_stage_clear")
    }

    /**
     * `extraAnswers` is added after the seat answers, and Kotlin map `plus` lets later keys win,
     * so an extra `seat_index` or `room_jid` would replace the standard one.
     */
    private fun executeSeatAction(
        node: String,
        seatIndex: Int,
        extraAnswers: Map<String, List<String>> = emptyMap(),
        successStatus: String,
        clearTokenOnSuccess: Boolean = false,
    ) {
        execute(node = node, answers = seatAnswers(seatIndex) + extraAnswers, successStatus = successStatus, clearTokenOnSuccess = clearTokenOnSuccess)
    }

    private fun execute(
        node: String,
        answers: Map<String, List<String>>,
        successStatus: String,
        clearTokenOnSuccess: Boolean = false,
    ) {
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                // The returned form is ignored; only a thrown exception counts as failure.
                xmppManager.executeAdHocCommand(commandHost, node, answers)
            }.onSuccess {
                setStatus(successStatus)
                // The token is cleared before `refreshStatus`, so the token decision after the
                // refresh sees the empty token.
                if (clearTokenOnSuccess) {
                    clearToken()
                }
                refreshStatus()
            }.onFailure {
                // Every failure reports this same key, with no detail about which command failed.
                setStatus("err_audio_stage")
            }
        }
    }

    private fun roomAnswers(): Map<String, List<String>> {
        return mapOf("room_jid" to listOf(contactJid))
    }

    /**
     * `seatAnswers(2)` yields `room_jid=[contactJid]` and `seat_index=["2"]`. Values are lists
     * because data form fields can hold several values.
     */
    private fun seatAnswers(seatIndex: Int): Map<String, List<String>> {
        return roomAnswers() + ("seat_index" to listOf(seatIndex.toString()))
    }
}
