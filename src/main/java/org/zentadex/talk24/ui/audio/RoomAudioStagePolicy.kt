/*
 * Decides whether a held audio-stage token should be kept, cleared or refreshed after a stage
 * status update. It compares the token's publish right with whether the current user holds a
 * speaker seat.
 */
package org.zentadex.talk24.ui.audio

import java.util.Locale

import org.zentadex.talk24.domain.audio.RoomAudioStageSeatUi
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi

fun currentUserHasAudioStageSpeakerSeat(
    stage: RoomAudioStageUi,
    currentBareJid: String,
): Boolean {
    // Both sides drop the resource and fold case, so "A@x/phone" matches a seat occupied by "a@x".
    val currentBare = currentBareJid.substringBefore("/").lowercase(Locale.US)
    return stage.seats.any { seat: RoomAudioStageSeatUi ->
        seat.status == "speaker" && seat.occupant.substringBefore("/").lowercase(Locale.US) == currentBare
    }
}

fun audioStageTokenActionAfterStatusRefresh(
    stage: RoomAudioStageUi,
    token: RoomAudioStageTokenUi,
    currentBareJid: String,
): RoomAudioStageTokenAction {
    val hasSpeakerSeat = currentUserHasAudioStageSpeakerSeat(stage, currentBareJid)
    // Branch order matters: a stage that is not live or lacks LiveKit setup clears the token
    // before any seat check.
    return when {
        !stage.live || !stage.liveKitConfigured -> RoomAudioStageTokenAction.Clear
        token.available && token.canPublish && !hasSpeakerSeat -> RoomAudioStageTokenAction.Clear
        token.available && !token.canPublish && hasSpeakerSeat -> RoomAudioStageTokenAction.Refresh
        else -> RoomAudioStageTokenAction.Keep
    }
}
