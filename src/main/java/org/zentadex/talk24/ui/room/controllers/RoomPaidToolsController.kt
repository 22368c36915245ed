/*
 * Asks the room's command host, through XMPP ad-hoc commands, whether each paid room tool is
 * enabled, and publishes each answer to a caller-supplied state flow. For an enabled tool it calls
 * that tool's refresh callbacks; for a disabled one it empties that tool's state. The four status
 * queries run one after another in a fixed order inside one coroutine: device ban, visitors, poll,
 * then game. After them the audio stage and entertainment status are refreshed without any status
 * check. Outside group chats nothing is queried and the shared state is reset instead.
 */
package org.zentadex.talk24.ui.room.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.entertainment.RoomGameScoreUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi
import org.zentadex.talk24.ui.entertainment.core.EntertainmentBackendActivityStatus

/**
 * All flows and refresh callbacks are passed in, and this class only writes values to them or
 * triggers reloads.
 */
internal class RoomPaidToolsController(
    private val scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    private val isGroupChat: Boolean,
    private val commandTargetProvider: () -> RoomCommandTarget,
    private val deviceBanAvailable: MutableStateFlow<Boolean>,
    private val roomDeviceBans: MutableStateFlow<List<RoomDeviceBanUi>>,
    private val visitorsAvailable: MutableStateFlow<Boolean>,
    private val recentVisitors: MutableStateFlow<List<RecentRoomVisitorUi>>,
    private val pollAvailable: MutableStateFlow<Boolean>,
    private val activePoll: MutableStateFlow<RoomPollUi>,
    private val pollArchive: MutableStateFlow<List<RoomPollArchiveUi>>,
    private val gameAvailable: MutableStateFlow<Boolean>,
    private val activeGames: MutableStateFlow<List<RoomGameUi>>,
    private val roomGameScores: MutableStateFlow<List<RoomGameScoreUi>>,
    private val platformGameScores: MutableStateFlow<List<RoomGameScoreUi>>,
    private val audioStage: MutableStateFlow<RoomAudioStageUi>,
    private val entertainmentStatuses: MutableStateFlow<List<EntertainmentBackendActivityStatus>>,
    private val refreshRoomDeviceBans: () -> Unit,
    private val refreshRecentVisitors: () -> Unit,
    private val refreshActivePoll: () -> Unit,
    private val refreshPollArchive: () -> Unit,
    private val refreshActiveGames: () -> Unit,
    private val refreshRoomGameScores: () -> Unit,
    private val refreshPlatformGameScores: () -> Unit,
    private val refreshAudioStage: () -> Unit,
    private val refreshEntertainmentStatusNow: suspend (String) -> Unit,
) {
    fun refresh() {
        // Outside group chats no command is sent, and flags and lists are reset at once on the
        // calling thread.
        if (!isGroupChat) {
            clearAll()
            return
        }
        scope.launch {
            // The target is read once per run, so all four status queries and the entertainment
            // refresh use the same command host.
            val commandTarget = commandTargetProvider()
            // With an invalid target the coroutine ends without touching any flow, so earlier
            // values stay in place.
            if (!commandTarget.isValid) return@launch

            // Device bans and visitors need both enabled and manager rights, while the poll and
            // game queries below need only enabled.
            val deviceBanEnabled = queryPaidToolEnabled(
                node = "talk24-room-device-ban/status",
                commandHost = commandTarget.commandHost,
                requireManager = true,
            )
            // The flag is published before the list reloads, and a disabled tool's list is emptied
            // so entries from an earlier run do not linger.
            deviceBanAvailable.value = deviceBanEnabled
            if (deviceBanEnabled) {
                refreshRoomDeviceBans()
            } else {
                roomDeviceBans.value = emptyList()
            }

            val visitorsEnabled = queryPaidToolEnabled(
                node = "talk24-room-visitors/status",
                commandHost = commandTarget.commandHost,
                requireManager = true,
            )
            visitorsAvailable.value = visitorsEnabled
            if (visitorsEnabled) {
                refreshRecentVisitors()
            } else {
                recentVisitors.value = emptyList()
            }

            // Each query suspends in turn, so a slow earlier command delays the later ones.
            val pollEnabled = queryPaidToolEnabled(
                node = "talk24-room-poll/status",
                commandHost = commandTarget.commandHost,
            )
            pollAvailable.value = pollEnabled
            if (pollEnabled) {
                refreshActivePoll()
                refreshPollArchive()
            } else {
                // RoomPollUi() is the same empty poll value that clearAll sets.
                activePoll.value = RoomPollUi()
                pollArchive.value = emptyList()
            }

            val gameEnabled = queryPaidToolEnabled(
                node = "talk24-room-game/status",
                commandHost = commandTarget.commandHost,
            )
            gameAvailable.value = gameEnabled
            if (gameEnabled) {
                refreshActiveGames()
                refreshRoomGameScores()
                refreshPlatformGameScores()
            } else {
                activeGames.value = emptyList()
                roomGameScores.value = emptyList()
                platformGameScores.value = emptyList()
            }

            // These two run whatever the tool flags say, and the entertainment refresh suspends,
            // so this coroutine finishes only after it completes.
            refreshAudioStage()
            refreshEntertainmentStatusNow(commandTarget.commandHost)
        }
    }

    // Turns off all four availability flags and resets poll, game, audio stage, entertainment and
    // visitor state to empty defaults.
    private fun clearAll() {
        deviceBanAvailable.value = false
        visitorsAvailable.value = false
        pollAvailable.value = false
        activePoll.value = RoomPollUi()
        pollArchive.value = emptyList()
        gameAvailable.value = false
        activeGames.value = emptyList()
        roomGameScores.value = emptyList()
        platformGameScores.value = emptyList()
        audioStage.value = RoomAudioStageUi()
        entertainmentStatuses.value = emptyList()
        recentVisitors.value = emptyList()
    }

    // Any failure of the status command counts as the tool being unavailable.
    private suspend fun queryPaidToolEnabled(
        commandHost: String,
        node: String,
        requireManager: Boolean = false,
    ): Boolean = try {
        // The command goes to the command host, the room itself is named in the room_jid answer,
        // and the returned form is parsed into a status.
        val status = parseRoomPaidToolStatus(
            xmppManager.executeAdHocCommand(
                jid = commandHost,
                node = node,
                answers = mapOf("room_jid" to listOf(contactJid)),
            ),
        )
        // For example, enabled=true and canManage=false give true for the poll query but false for
        // the device-ban query.
        status.enabled && (!requireManager || status.canManage)
    } catch (e: Throwable) {
        false
    }
}
