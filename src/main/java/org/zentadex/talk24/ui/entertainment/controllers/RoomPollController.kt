/*
 * Drives polls for one chat room by sending ad-hoc commands to a component host and publishing the
 * replies into state flows that callers observe. Each public method launches a coroutine in the
 * given scope, reads the host from commandHostProvider at that moment, and sends the room_jid
 * answer built from contactJid. Reads replace activePoll or archive, or fall back to an empty poll
 * or empty list on any failure. Writes report a status key through setStatus and then launch fresh
 * reads.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.ui.entertainment.core.parseRoomPoll
import org.zentadex.talk24.ui.entertainment.core.parseRoomPollArchiveLine
import org.zentadex.talk24.util.formValues

/**
 * The three flows are passed in and written here. The voting flag is true while a vote request is
 * running.
 */
class RoomPollController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val setStatus: (String) -> Unit,
    val activePoll: MutableStateFlow<RoomPollUi>,
    val archive: MutableStateFlow<List<RoomPollArchiveUi>>,
    val voting: MutableStateFlow<Boolean>
) {

    /**
     * Any thrown error, including a parse failure, resets activePoll to a default RoomPollUi
     * rather than keeping the previous poll.
     */
    fun refreshActive() {
        scope.launch {
            val component = commandHostProvider()
            runCatching {
                parseRoomPoll(
                    xmppManager.executeAdHocCommand(
                        component,
                        "talk24-room-poll/active",
                        roomAnswers()
                    )
                )
            }
                .onSuccess { activePoll.value = it }
                .onFailure { activePoll.value = RoomPollUi() }
        }
    }

    fun refreshArchive() {
        scope.launch {
            val component = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    component,
                    "talk24-room-poll/archive",
                    roomAnswers() + ("limit" to listOf("10"))
                )
                // Lines for which parseRoomPollArchiveLine returns null are dropped, so three
                // lines with one unreadable give a two-item list.
                formValues(form, "polls").mapNotNull(::parseRoomPollArchiveLine)
            }
                .onSuccess { archive.value = it }
                .onFailure { archive.value = emptyList() }
        }
    }

    /**
     * Options are trimmed and blanks removed, so ["Yes", " ", " No "] sends ["Yes", "No"]. The
     * eligible value is sent unchanged.
     */
    fun create(question: String, options: List<String>, durationSeconds: Long, eligible: String) {
        scope.launch {
            val component = commandHostProvider()
            runCatching {
                xmppManager.executeAdHocCommand(
                    component,
                    "talk24-room-poll/create",
                    roomAnswers() + mapOf(
                        "question" to listOf(question.trim()),
                        "options" to options.map { it.trim() }.filter { it.isNotBlank() },
                        "duration_seconds" to listOf(durationSeconds.toString()),
                        "eligible" to listOf(eligible)
                    )
                )
            }
                .onSuccess {
                    setStatus("ok_poll")
                    // Each refresh launches its own coroutine and returns at once, so this
                    // coroutine does not wait for the new data.
                    refreshActive()
                    refreshArchive()
                }
                .onFailure {
                    Log.e("RoomPollController", "Failed to create room poll", it)
                    setStatus("err_poll")
                }
        }
    }

    fun vote(pollId: String, optionIndex: Int) {
        // Ignores the call while a vote is marked in flight. The flag itself is set inside the
        // launched coroutine.
        if (voting.value) return
        scope.launch {
            voting.value = true
            val component = commandHostProvider()
            runCatching {
                xmppManager.executeAdHocCommand(
                    component,
                    "talk24-room-poll/vote",
                    roomAnswers() + mapOf(
                        "poll_id" to listOf(pollId),
                        "option_index" to listOf(optionIndex.toString())
                    )
                )
            }
                .onSuccess {
                    setStatus("ok_poll_vote")
                    refreshActive()
                    refreshArchive()
                }
                .onFailure {
                    Log.e("RoomPollController", "Failed to vote in room poll", it)
                    setStatus("err_poll_vote")
                    // After a failed vote, only the active poll is reloaded and the archive is
                    // left as it is.
                    refreshActive()
                }
            // Reached after either branch, because runCatching holds the request's exception, so
            // voting is re-enabled.
            voting.value = false
        }
    }

    private fun roomAnswers(): Map<String, List<String>> = mapOf("room_jid" to listOf(contactJid))
}
