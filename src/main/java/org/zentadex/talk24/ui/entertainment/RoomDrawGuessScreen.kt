/*
 * Shows a room's draw-and-guess game from four ChatViewModel state flows: backend statuses, active
 * rounds, draw scores and the room directory. On first composition it asks the view model to
 * refresh all four, and the top-bar action repeats the same four calls. The list stacks three
 * kinds of content: the active-round card when a round is active, a control card for users who may
 * manage the game, and the scoreboard. Card actions go back to the view model with the shown
 * round's id and the local nickname.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.entertainment.core.deriveLocalEntertainmentNickname

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomDrawGuessScreen(viewModel: ChatViewModel, onBack: () -> Unit, onGameStarted: () -> Unit, onOpenStore: () -> Unit) {
    val statuses by viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    // Picks the status entry whose id is "draw_guess"; if there is none, status is null and
    // enabled and the backend part of canManage both fall to false.
    val status = statuses.firstOrNull { it.id == "draw_guess" }
    val activeRounds by viewModel.activeRoomDrawRounds.collectAsStateWithLifecycle()
    val roomDrawScores by viewModel.roomDrawScores.collectAsStateWithLifecycle()
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    // Only the first round flagged active is shown; any further active rounds in the list are
    // ignored.
    val ui = activeRounds.firstOrNull { it.active }
    val enabled = status?.enabled == true
    val live = status?.live == true
    // Either the backend's manage flag or being the room's primary owner is enough, so a primary
    // owner sees the control card even when no status has loaded.
    val canManage = status?.canManage == true || roomDirectory.isPrimaryOwner
    var draft by remember { mutableStateOf("") }
    // The nickname starts from a value derived from the owner JID and is kept by remember across
    // recompositions, so later edits are not overwritten.
    var nickname by remember { mutableStateOf(deriveLocalEntertainmentNickname(viewModel.xmppManager.ownerJid)) }

    // With a Unit key this effect runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomEntertainmentBackendStatus()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshActiveRoomDrawRounds()
        viewModel.refreshRoomDrawScores()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { RoomDrawGuessTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        RoomDrawGuessBackIcon()
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshEntertainmentBackendModules()
                            viewModel.refreshActiveRoomDrawRounds()
                            viewModel.refreshRoomDrawScores()
                        },
                    ) {
                        RoomDrawGuessActionIcon()
                    }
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
            if (ui != null) {
                item {
                    DrawGuessActiveRoundCard(
                        ui = ui,
                        nickname = nickname,
                        onNicknameChange = { nickname = it.take(40) },
                        onUpdateStrokes = { strokes -> viewModel.updateRoomDrawStrokes(ui.roundId, strokes, nickname) },
                        onGuess = { guess -> viewModel.guessRoomDraw(ui.roundId, guess, nickname) },
                        canCancel = canManage,
                        onCancel = { viewModel.cancelRoomDraw(ui.roundId) },
                    )
                }
            }
            item { RoomDrawGuessSpacer() }
            if (canManage) {
                item {
                    DrawGuessControlCard(
                        enabled = enabled,
                        activeRound = ui,
                        draft = draft,
                        onDraftChange = { draft = it.take(60) },
                        onOpenStore = onOpenStore,
                        onRefresh = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshEntertainmentBackendModules()
                            viewModel.refreshActiveRoomDrawRounds()
                        },
                        onStart = {
                            viewModel.startRoomDraw(draft, onGameStarted)
                        },
                    )
                }
            }
            // The scoreboard is always shown, with or without an active round or manage rights.
            item {
                DrawGuessScoreboardCard(
                    scores = roomDrawScores,
                    onRefresh = { viewModel.refreshRoomDrawScores() },
                )
            }
        }
    }
}
