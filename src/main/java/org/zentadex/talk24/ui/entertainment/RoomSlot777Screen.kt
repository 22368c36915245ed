/*
 * Composable screen for a room's slot-777 game. It collects several ChatViewModel flows (backend
 * statuses, active rounds, last result, scores, room directory) and derives from them whether the
 * game is enabled and whether the user may manage it, then renders a lazy list of cards. A
 * one-time effect and the toolbar action issue the same four refresh calls. The cards call back
 * into the view model to spin, cancel or start rounds, while the nickname and prompt drafts stay
 * in local remembered state.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.entertainment.components.Slot777ResultBanner
import org.zentadex.talk24.ui.entertainment.core.deriveLocalEntertainmentNickname

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomSlot777Screen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onGameStarted: () -> Unit,
    onOpenStore: () -> Unit
) {
    val backendStatuses by viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    // Picks the status whose id is "slot_777"; when none exists it is null, and the null-safe
    // comparisons below then make roomEnabled, roomLive and the backend part of canManage false.
    val slotStatus = backendStatuses.firstOrNull { it.id == "slot_777" }
    val roomSlotRounds by viewModel.activeRoomSlotRounds.collectAsStateWithLifecycle()
    val lastRoomSlotResult by viewModel.lastRoomSlotResult.collectAsStateWithLifecycle()
    val roomSlotScores by viewModel.roomSlotScores.collectAsStateWithLifecycle()
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    // Only the first round flagged active is shown, even if several are active.
    val activeRound = roomSlotRounds.firstOrNull { it.active }
    val roomEnabled = slotStatus?.enabled == true
    val roomLive = slotStatus?.live == true
    // The primary owner of the room may manage the game even when the backend status is missing or
    // denies it.
    val canManage = slotStatus?.canManage == true || roomDirectory.isPrimaryOwner
    var promptInput by remember { mutableStateOf("") }
    // The nickname is seeded from ownerJid once per composition entry; later changes to ownerJid
    // do not reset it.
    var localNickname by remember {
        mutableStateOf(deriveLocalEntertainmentNickname(viewModel.xmppManager.ownerJid))
    }

    // The Unit key runs this block once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomEntertainmentBackendStatus()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshActiveRoomSlotRounds()
        viewModel.refreshRoomSlotScores()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RoomSlot777Title() },
                navigationIcon = {
                    IconButton(onBack) {
                        RoomSlot777BackIcon()
                    }
                },
                actions = {
                    IconButton(onClick = {
                        viewModel.refreshRoomEntertainmentBackendStatus()
                        viewModel.refreshEntertainmentBackendModules()
                        viewModel.refreshActiveRoomSlotRounds()
                        viewModel.refreshRoomSlotScores()
                    }) {
                        RoomSlot777RefreshIcon()
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // An active round takes precedence, so the last result banner appears only when no
            // round is active.
            if (activeRound != null) {
                item {
                    Slot777ActiveRoundCard(
                        round = activeRound,
                        nickname = localNickname,
                        onNicknameChange = { localNickname = it.take(40) },
                        onSpin = { viewModel.spinRoomSlot(activeRound.roundId, localNickname) },
                        canManage = canManage,
                        onCancel = { viewModel.cancelRoomSlot(activeRound.roundId) }
                    )
                }
            } else if (lastRoomSlotResult != null) {
                item {
                    // The value is re-read with a safe call because a delegated property cannot be
                    // smart cast; a missing prompt becomes an empty string.
                    val spinPrompt = lastRoomSlotResult?.prompt ?: ""
                    Slot777ResultBanner(
                        symbols = slotSymbols(spinPrompt),
                        points = slotPoints(spinPrompt)
                    )
                }
            }
            item {
                RoomSlot777InfoCard()
            }
            // Only managers see the control card, so others cannot start rounds from this screen.
            if (canManage) {
                item {
                    Slot777ControlCard(
                        roomEnabled = roomEnabled,
                        activeRound = activeRound,
                        promptInput = promptInput,
                        onPromptInputChange = { promptInput = it.take(60) },
                        onOpenStore = onOpenStore,
                        onRefresh = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshEntertainmentBackendModules()
                            viewModel.refreshActiveRoomSlotRounds()
                        },
                        onStart = { viewModel.startRoomSlot(promptInput, onGameStarted) }
                    )
                }
            }
            item {
                // The scoreboard is shown to everyone regardless of round state, and its refresh
                // reloads only the scores.
                Slot777ScoreboardCard(
                    scores = roomSlotScores,
                    onRefresh = { viewModel.refreshRoomSlotScores() }
                )
            }
        }
    }
}
