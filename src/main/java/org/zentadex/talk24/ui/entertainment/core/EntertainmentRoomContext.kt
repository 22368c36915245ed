/*
 * Carries one room's JIDs, poll, game and audio-stage state, together with availability flags and
 * a room-management permission flag.
 */
package org.zentadex.talk24.ui.entertainment.core

import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi

data class EntertainmentRoomContext(
    val roomJid: String,
    val encodedRoomJid: String,
    val pollAvailable: Boolean,
    val activePoll: RoomPollUi,
    val gameAvailable: Boolean,
    val activeGames: List<RoomGameUi>,
    val audioStage: RoomAudioStageUi,
    val canManageRoom: Boolean,
)
