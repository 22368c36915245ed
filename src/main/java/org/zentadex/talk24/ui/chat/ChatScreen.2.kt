package org.zentadex.talk24.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.navigation.NavController
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.audio.AudioStageSessionManager
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.entertainment.core.RoomGameIdleKind
import org.zentadex.talk24.ui.entertainment.core.RoomGameIdleStopRequest
import org.zentadex.talk24.ui.room.components.OccupantsDrawerContent
import org.zentadex.talk24.util.VoiceRecorder

/**
 * Each game kind has its own cancel call, and all of them take the request id.
 */
private fun stopRoomGame(model: ChatViewModel, stopRequest: RoomGameIdleStopRequest) {
    when (stopRequest.kind) {
        RoomGameIdleKind.TicTacToe -> model.cancelRoomGame(stopRequest.id)
        RoomGameIdleKind.Ludo -> model.cancelRoomLudo(stopRequest.id)
        RoomGameIdleKind.Trivia -> model.cancelRoomTrivia(stopRequest.id)
        RoomGameIdleKind.DrawGuess -> model.cancelRoomDraw(stopRequest.id)
        RoomGameIdleKind.SpinBottle -> model.cancelRoomSpin(stopRequest.id)
        RoomGameIdleKind.Slot777 -> model.cancelRoomSlot(stopRequest.id)
        RoomGameIdleKind.VaultHunt -> model.cancelRoomVault(stopRequest.id)
    }
}

/**
 * True while more than three items sit below the last visible one. With 20 items and index 15 last
 * visible, 15 < 17 gives true. An empty list gives 0 < -3, which is false.
 */
private fun LazyListState.isBeforeLastItems(): Boolean {
    val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    return last < (layoutInfo.totalItemsCount - 3)
}

private fun openImagePreview(navController: NavController, url: String) {
    // Encoding keeps slashes and query characters of the URL inside one route argument.
    navController.navigate("image_preview/" + Uri.encode(url))
}

/** Reply: jump to the original message in the current list. */
private fun jumpToMessage(
    context: Context,
    scope: CoroutineScope,
    messages: State<List<MessageUiModel>>,
    listState: LazyListState,
    highlightedId: MutableState<Long?>,
    messageId: Long
) {
    // Only messages already in the current list can be reached; anything else shows a toast.
    val index = messages.value.indexOfFirst { it.message.id == messageId }
    if (index < 0) {
        Toast.makeText(context, context.getString(R.string.reply_original_unavailable), Toast.LENGTH_SHORT).show()
        return
    }
    scope.launch {
        listState.animateScrollToItem(index)
        highlightedId.value = messageId
        // The highlight starts after the scroll animation ends and lasts 1.7 s.
        delay(1700L)
        // Clears the highlight only if no later jump has replaced it, so a newer jump keeps its
        // own highlight for its full time.
        if (highlightedId.value == messageId) highlightedId.value = null
    }
}

private fun stopAndSendRecording(
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    model: ChatViewModel
) {
    val file = recorder.stop()
    // The flag is cleared even when stop returns no file, and then nothing is sent.
    recording.value = false
    if (file != null) model.sendFile(file)
}

private fun cancelRecording(recorder: VoiceRecorder, recording: MutableState<Boolean>) {
    recorder.cancel()
    recording.value = false
}

/** Permission result for voice recording: starts recording into the cache directory when granted. */
private fun startRecording(
    context: Context,
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    granted: Boolean
) {
    // On denial nothing starts and the recording flag stays unchanged.
    if (granted) {
        // The timestamp gives each recording its own file name in the cache directory.
        val outFile = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        recorder.start(outFile)
        recording.value = true
    }
}

private fun connectAudioStage(
    manager: AudioStageSessionManager,
    token: State<RoomAudioStageTokenUi>
) {
    manager.connect(
        token.value.liveKitUrl,
        token.value.token,
        token.value.canPublish
    )
}

/** Permission result for the audio stage: joins only if a join was pending. */
private fun onAudioStagePermissionResult(
    joinStage: () -> Unit,
    context: Context,
    pendingStageJoin: MutableState<Boolean>,
    granted: Boolean
) {
    // A grant without a pending join does nothing.
    if (granted && pendingStageJoin.value) {
        joinStage()
    } else if (!granted) {
        Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
    }
    // The pending flag is cleared after every result, granted or not, so a later grant cannot join
    // a stage nobody asked for.
    pendingStageJoin.value = false
}

private fun onAcceptCallPermissionResult(model: ChatViewModel, context: Context, granted: Boolean) {
    if (granted) {
        model.acceptVoiceCall()
    } else {
        Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
    }
}

private fun onStartCallPermissionResult(model: ChatViewModel, context: Context, granted: Boolean) {
    if (granted) {
        model.startVoiceCall()
    } else {
        Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
    }
}

private fun hasRecordAudioPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

private fun startVoiceCall(
    context: Context,
    model: ChatViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (hasRecordAudioPermission(context)) {
        model.startVoiceCall()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

private fun acceptVoiceCall(
    context: Context,
    model: ChatViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (hasRecordAudioPermission(context)) {
        model.acceptVoiceCall()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Opens the audio stage: refreshes the token when it is not available yet, asks for the
 * microphone when publishing without permission, otherwise joins right away.
 */
private fun openAudioStage(
    model: ChatViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    joinStage: () -> Unit,
    token: State<RoomAudioStageTokenUi>,
    pendingStageJoin: MutableState<Boolean>
) {
    if (!token.value.available) {
        // Marks that a join was asked for while the token is refreshed.
        pendingStageJoin.value = true
        model.refreshRoomAudioStageToken()
    } else if (token.value.canPublish && !hasRecordAudioPermission(context)) {
        // Set before the launch so the permission result knows to join.
        pendingStageJoin.value = true
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        joinStage()
    }
}

@Composable
private fun ChatScreenDrawer(
    showDrawer: Boolean,
    directory: State<RoomDirectory>,
    model: ChatViewModel,
    onParticipantAction: (Long, String) -> Unit,
    onParticipantMenu: (Long, String) -> Unit,
    onOpenProfile: (Long) -> Unit,
    selectedParticipant: MutableState<RoomParticipant?>
) {
    if (showDrawer) {
        ModalDrawerSheet(
            drawerContainerColor = MaterialTheme.colorScheme.surface,
            drawerTonalElevation = 2.dp
        ) {
            val dir = directory.value
            // Remembered once, so the same lambda instance is passed on every recomposition.
            val onDrawerProfile = remember { { p: RoomParticipant -> selectedParticipant.value = p } }
            OccupantsDrawerContent(
                dir,
                model,
                onParticipantAction,
                onParticipantMenu,
                onOpenProfile,
                onDrawerProfile
            )
        }
    }
}
