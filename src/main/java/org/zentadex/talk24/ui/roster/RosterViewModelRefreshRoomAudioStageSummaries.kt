/*
 * Fetches each listed room's audio stage summary in turn and stores it in the view model on the
 * main thread.
 */
package org.zentadex.talk24.ui.roster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun RosterViewModel.refreshRoomAudioStageSummaries(targets: List<String>) {
    for (target in targets) {
        // A failed fetch stores an empty summary instead of ending the loop.
        val summary = runCatching { fetchRoomAudioStageSummary(target) }.getOrDefault(RoomAudioStageSummary())
        withContext(Dispatchers.Main) {
            putRoomAudioStageSummary(roomJid = target, summary = summary)
        }
    }
}
