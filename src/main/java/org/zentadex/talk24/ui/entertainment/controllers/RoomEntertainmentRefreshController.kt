/*
 * Runs XMPP ad-hoc commands from coroutines in the given scope to fetch active activities and
 * score lists for one room or the whole platform. Each value in the returned form is passed
 * through a parser supplied by the caller, and the resulting list is written into a
 * MutableStateFlow that the caller owns. The command host is read from the provider inside each
 * launched coroutine, so a changed host applies to the next refresh. If a refresh fails, including
 * when a parser throws, the target flow is set to an empty list instead of keeping the old data.
 */
package org.zentadex.talk24.ui.entertainment.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.entertainment.EntertainmentScoreUi
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.parseEntertainmentScoreLine
import org.zentadex.talk24.util.formValues

/**
 * Loads active entertainment activities and scoreboards through ad-hoc commands.
 *
 * [commandHostProvider] supplies the JID used to run the ad-hoc commands.
 * On failure the target list is cleared.
 */
class RoomEntertainmentRefreshController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val commandHostProvider: () -> String,
    private val closeTracker: RoomActivityCloseTracker,
) {
    /**
     * Requests up to 10 entries for this room from the given node and reads the values of the
     * named field. Lines for which the parser returns null are dropped, as are items whose key the
     * close tracker reports as closed under activityId.
     */
    fun <T> refreshActiveActivities(
        node: String,
        field: String,
        activityId: String,
        parser: (String) -> T?,
        key: (T) -> String,
        target: MutableStateFlow<List<T>>,
    ) {
        scope.launch {
            // The host is read when the coroutine runs, not when the method is called.
            val commandHost = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    node,
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "limit" to listOf("10"),
                    ),
                )
                formValues(form, field)
                    .mapNotNull(parser)
                    .filterNot { closeTracker.isActivityClosed(activityId, key(it)) }
            }.onSuccess { target.value = it }.onFailure { target.value = emptyList() }
        }
    }

    /**
     * Room-scoped scoreboard, sending room_jid and a limit of 30.
     */
    fun <T> refreshRoomScoreboard(
        node: String,
        parser: (String) -> T?,
        target: MutableStateFlow<List<T>>,
    ) {
        refreshScoreboard(
            node = node,
            answers = mapOf(
                "room_jid" to listOf(contactJid),
                "limit" to listOf("30"),
            ),
            parser = parser,
            target = target,
        )
    }

    /**
     * Platform scoreboard, with no room filter and a limit of 50.
     */
    fun <T> refreshPlatformScoreboard(
        node: String,
        parser: (String) -> T?,
        target: MutableStateFlow<List<T>>,
    ) {
        refreshScoreboard(
            node = node,
            answers = mapOf("limit" to listOf("50")),
            parser = parser,
            target = target,
        )
    }

    fun refreshActivityScores(
        activityId: String,
        platform: Boolean,
        roomTarget: MutableStateFlow<List<EntertainmentScoreUi>>,
        platformTarget: MutableStateFlow<List<EntertainmentScoreUi>>,
    ) {
        // A blank id returns before anything is launched, so both target flows keep their current
        // values.
        if (activityId.isBlank()) return
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                // The platform flag picks the node, the answers and the target flow. For example,
                // platform=true sends activity_id with a limit of 50 and writes only
                // platformTarget, leaving roomTarget unchanged.
                val node = if (platform) COMMAND_PLATFORM_SCOREBOARD else COMMAND_ROOM_SCOREBOARD
                val answers = if (platform) {
                    mapOf(
                        "activity_id" to listOf(activityId),
                        "limit" to listOf("50"),
                    )
                } else {
                    mapOf(
                        "room_jid" to listOf(contactJid),
                        "activity_id" to listOf(activityId),
                        "limit" to listOf("30"),
                    )
                }
                val form = xmppManager.executeAdHocCommand(commandHost, node, answers)
                formValues(form, "scores").mapNotNull { parseEntertainmentScoreLine(it) }
            }.onSuccess { scores ->
                if (platform) platformTarget.value = scores else roomTarget.value = scores
            }.onFailure {
                if (platform) platformTarget.value = emptyList() else roomTarget.value = emptyList()
            }
        }
    }

    private fun <T> refreshScoreboard(
        node: String,
        answers: Map<String, List<String>>,
        parser: (String) -> T?,
        target: MutableStateFlow<List<T>>,
    ) {
        scope.launch {
            val commandHost = commandHostProvider()
            runCatching {
                val form = xmppManager.executeAdHocCommand(commandHost, node, answers)
                // Reads the "scores" field and skips lines the parser rejects.
                formValues(form, "scores").mapNotNull(parser)
            }.onSuccess { target.value = it }.onFailure { target.value = emptyList() }
        }
    }

    /**
     * Only refreshActivityScores uses these fixed nodes; the other refresh methods take the node
     * from their caller.
     */
    private companion object {
        const val COMMAND_PLATFORM_SCOREBOARD = "talk24-entertainment/platform-scoreboard"
        const val COMMAND_ROOM_SCOREBOARD = "talk24-entertainment/room-scoreboard"
    }
}
