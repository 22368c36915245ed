/*
 * Builds the vault hunt screen from view model state flows and sends user actions back to the view
 * model. The backend status entry with id "vault_hunt", the first active round, the score list and
 * the room directory together decide which cards show and what they allow. Refreshes run once when
 * the screen opens, again from the toolbar button, and per card. Nickname and vault name live only
 * in remembered local state and are read when a submit or start happens.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.entertainment.core.deriveLocalEntertainmentNickname

@Composable
fun RoomVaultHuntScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onGameStarted: () -> Unit,
    onOpenStore: () -> Unit,
) {
    val statuses = viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    // A missing "vault_hunt" entry leaves status null, so the enabled and manage checks below fall
    // back to false.
    val status = statuses.value.firstOrNull { it.id == "vault_hunt" }
    val activeRounds = viewModel.activeRoomVaultRounds.collectAsStateWithLifecycle()
    val scores = viewModel.roomVaultScores.collectAsStateWithLifecycle()
    val directory = viewModel.roomDirectory.collectAsStateWithLifecycle()
    // Only the first round flagged active is shown, even if the list holds several.
    val activeRound = activeRounds.value.firstOrNull { it.active }
    val enabled = status?.enabled == true
    val live = status?.live == true
    // Management needs either backend permission or primary ownership of the room, so an owner can
    // manage while the status is missing.
    val canManage = status?.canManage == true || directory.value.isPrimaryOwner
    val vaultName = remember { mutableStateOf("") }
    // The initial value is derived once from the owner JID and kept across recompositions, so
    // typed edits stay put.
    val nickname = remember { mutableStateOf(deriveLocalEntertainmentNickname(viewModel.xmppManager.ownerJid)) }

    // The Unit key runs these four refreshes once when the screen first composes, the same set the
    // toolbar button triggers.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomEntertainmentBackendStatus()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshActiveRoomVaultRounds()
        viewModel.refreshRoomVaultScores()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Vault hunt") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Back") }
                },
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshEntertainmentBackendModules()
                            viewModel.refreshActiveRoomVaultRounds()
                            viewModel.refreshRoomVaultScores()
                        },
                    ) { Icon(Icons.Default.Refresh, contentDescription = "Refresh") }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            if (activeRound != null) {
                item {
                    VaultHuntActiveRoundCard(
                        round = activeRound,
                        nickname = nickname.value,
                        onNicknameChange = { nickname.value = it.take(40) },
                        onSubmit = { answer -> viewModel.unlockRoomVault(activeRound.roundId, answer, nickname.value) },
                        canCancel = canManage,
                        onCancel = { viewModel.cancelRoomVault(activeRound.roundId) },
                    )
                }
            }
            item { VaultHuntRulesCard() }
            // Without management rights, users see no start or setup controls.
            if (canManage) {
                item {
                    VaultHuntControlCard(
                        enabled = enabled,
                        activeRound = activeRound,
                        vaultName = vaultName.value,
                        onVaultNameChange = { vaultName.value = it.take(60) },
                        onOpenStore = onOpenStore,
                        onRefresh = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshEntertainmentBackendModules()
                            viewModel.refreshActiveRoomVaultRounds()
                        },
                        onStart = { viewModel.startRoomVault(vaultName.value, onGameStarted) },
                    )
                }
            }
            // The scoreboard is shown to everyone, and its own refresh reloads only the scores.
            item {
                VaultHuntScoreboardCard(
                    scores = scores.value,
                    onRefresh = { viewModel.refreshRoomVaultScores() },
                )
            }
        }
    }
}
