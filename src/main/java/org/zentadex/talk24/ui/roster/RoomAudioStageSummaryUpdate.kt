/*
 * Stores a room's audio stage summary, stamps its fetch time in epoch milliseconds and clears its
 * loading mark.
 */
package org.zentadex.talk24.ui.roster

fun RosterViewModel.putRoomAudioStageSummary(roomJid: String, summary: RoomAudioStageSummary) {
    roomAudioStageSummaries[roomJid] = summary
    roomAudioStageSummaryFetchedAt[roomJid] = System.currentTimeMillis()
    roomAudioStageSummaryLoading.remove(roomJid)
}
