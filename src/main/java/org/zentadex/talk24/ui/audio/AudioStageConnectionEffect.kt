/*
 * Keeps the audio-stage RTC connection in step with chat, stage, token and speaker-seat state
 * through two effects that share pendingJoin via onPendingJoinChange. The first tears down or
 * restarts the connection when conditions change, and the second carries out a deferred connect
 * once a token is available.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi

@Composable
internal fun ChatAudioStageConnectionEffect(
    isGroupChat: Boolean,
    isJoined: Boolean,
    stage: RoomAudioStageUi,
    token: RoomAudioStageTokenUi,
    currentUserHasSpeakerSeat: Boolean,
    rtcState: AudioStageRtcState,
    pendingJoin: Boolean,
    onPendingJoinChange: (Boolean) -> Unit,
    hasRecordAudioPermission: () -> Boolean,
    onRequestRecordAudioPermission: () -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onClearToken: () -> Unit,
    onRefreshToken: () -> Unit,
) {
    LaunchedEffect(
        isGroupChat,
        isJoined,
        stage.live,
        stage.liveKitConfigured,
        token.available,
        token.canPublish,
        currentUserHasSpeakerSeat,
        rtcState.connected,
    ) {
        if (!isGroupChat || !isJoined || !stage.live || !stage.liveKitConfigured) {
            onPendingJoinChange(false)
            onDisconnect()
            return@LaunchedEffect
        }
        // A publish token without a seat is cleared; a listen-only token with a seat marks a
        // pending join and is refreshed, so the second effect reconnects when the new token
        // arrives.
        if (rtcState.connected && token.canPublish && !currentUserHasSpeakerSeat) {
            onPendingJoinChange(false)
            onDisconnect()
            onClearToken()
        } else if (rtcState.connected && token.available && !token.canPublish && currentUserHasSpeakerSeat) {
            onPendingJoinChange(true)
            onDisconnect()
            onRefreshToken()
        }
    }

    LaunchedEffect(token.available, pendingJoin) {
        if (!pendingJoin || !token.available) return@LaunchedEffect
        // Without permission pendingJoin stays true, but this effect only reruns when its keys
        // change.
        if (token.canPublish && !hasRecordAudioPermission()) {
            onRequestRecordAudioPermission()
        } else {
            onPendingJoinChange(false)
            onConnect()
        }
    }
}
