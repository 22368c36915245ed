package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.audio.AudioStageManageTab
import org.zentadex.talk24.ui.chat.ChatViewModel

/** The room's audio stage: go live, and request, approve, invite, leave and clear seats. */
@Composable
fun RoomAudioStageEntertainmentScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
    val stage by viewModel.roomAudioStage.collectAsStateWithLifecycle()
    val directory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { viewModel.refreshRoomDirectory() }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.entertainment_audio_stage_title)) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        )
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            AudioStageManageTab(
                stage = stage,
                inviteCandidates = directory.participants,
                canEdit = directory.canManageRoom,
                onRefresh = viewModel::refreshRoomAudioStage,
                onSave = viewModel::saveRoomAudioStage,
                onLiveChange = viewModel::setRoomAudioStageLive,
                onRequestSeat = viewModel::requestRoomAudioStageSeat,
                onApproveSeat = viewModel::approveRoomAudioStageSeat,
                onInviteSeat = viewModel::inviteRoomAudioStageSeat,
                onClearSeat = viewModel::clearRoomAudioStageSeat,
            )
        }
    }
}
