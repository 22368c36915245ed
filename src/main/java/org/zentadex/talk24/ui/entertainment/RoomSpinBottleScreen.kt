package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.entertainment.core.deriveLocalEntertainmentNickname

/**
 * Spin the bottle: the active round, the rules, owner controls and the room scoreboard, like the
 * other round game screens. [onOpenChat] runs once a round has started; [onOpenGames] opens the
 * games store.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomSpinBottleScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    onOpenGames: () -> Unit
) {
    val statuses by viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    val status = statuses.firstOrNull { it.id == "spin_bottle" }
    val activeRounds by viewModel.activeRoomSpinRounds.collectAsStateWithLifecycle()
    val scores by viewModel.roomSpinScores.collectAsStateWithLifecycle()
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    val activeRound = activeRounds.firstOrNull { it.active }
    val enabled = status?.enabled == true
    val canManage = status?.canManage == true || roomDirectory.isPrimaryOwner
    var title by remember { mutableStateOf("") }
    var nickname by remember { mutableStateOf(deriveLocalEntertainmentNickname(viewModel.xmppManager.ownerJid)) }

    LaunchedEffect(Unit) {
        viewModel.refreshRoomEntertainmentBackendStatus()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshActiveRoomSpinRounds()
        viewModel.refreshRoomSpinScores()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsRoomSpinBottleScreen.titleContent,
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletonsRoomSpinBottleScreen.backIcon) },
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshActiveRoomSpinRounds()
                            viewModel.refreshRoomSpinScores()
                        },
                        content = ComposableSingletonsRoomSpinBottleScreen.refreshIcon
                    )
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            if (activeRound != null) {
                item {
                    SpinBottleActiveRoundCard(
                        round = activeRound,
                        nickname = nickname,
                        onNicknameChange = { nickname = it.take(40) },
                        onSpin = { viewModel.spinRoomBottle(activeRound.roundId, nickname) },
                        canCancel = canManage,
                        onCancel = { viewModel.cancelRoomSpin(activeRound.roundId) }
                    )
                }
            }
            item(content = ComposableSingletonsRoomSpinBottleScreen.contractCardItem)
            if (canManage) {
                item {
                    SpinBottleControlCard(
                        enabled = enabled,
                        activeRound = activeRound,
                        title = title,
                        onTitleChange = { title = it.take(60) },
                        onOpenStore = onOpenGames,
                        onRefresh = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshActiveRoomSpinRounds()
                        },
                        onStart = { viewModel.startRoomSpin(title, onOpenChat) }
                    )
                }
            }
            item { SpinBottleScoreboardCard(scores = scores, onRefresh = { viewModel.refreshRoomSpinScores() }) }
        }
    }
}
