/*
 * Shows the Trivia Rush room game, built from several view-model state flows. It reads them with
 * collectAsStateWithLifecycle and derives the game status, the current round and whether the user
 * can manage the game. It then lays out an optional active-round card, an info card, a
 * manager-only control card and a scoreboard. Every user action goes back to ChatViewModel, and
 * the screen redraws when the flows emit new values.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
fun RoomTriviaRushScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onGameStarted: () -> Unit,
    onOpenStore: () -> Unit
) {
    val statuses by viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    // Uses the first backend status whose id is "trivia_rush". If there is none, status is null
    // and every flag derived from it below becomes false.
    val status = statuses.firstOrNull { it.id == "trivia_rush" }
    val activeRounds by viewModel.activeRoomTriviaRounds.collectAsStateWithLifecycle()
    val roomTriviaScores by viewModel.roomTriviaScores.collectAsStateWithLifecycle()
    val selectedRoom by viewModel.roomDirectory.collectAsStateWithLifecycle()

    // Only the first round flagged active is shown. If no round is active, the round card is left
    // out entirely.
    val activeRound = activeRounds.firstOrNull { it.active }
    val isLive = status?.enabled == true
    val isGameActive = status?.live == true
    // Management is allowed if either the backend status grants it or the selected room reports
    // the user as primary owner.
    val canManage = status?.canManage == true || selectedRoom.isPrimaryOwner

    // Held with remember, so the question text survives recomposition but is lost when the screen
    // leaves composition.
    var questionInput by remember { mutableStateOf("") }
    // The nickname is derived from the owner JID only when first composed, and later edits replace
    // it.
    var nickname by remember {
        mutableStateOf(deriveLocalEntertainmentNickname(viewModel.xmppManager.ownerJid))
    }

    // Keyed on Unit, so this runs once each time the screen enters composition. Its results arrive
    // through the flows collected above.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomEntertainmentBackendStatus()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshActiveRoomTriviaRounds()
        viewModel.refreshRoomTriviaScores()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Trivia Rush") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = {
                        viewModel.refreshRoomEntertainmentBackendStatus()
                        viewModel.refreshEntertainmentBackendModules()
                        viewModel.refreshActiveRoomTriviaRounds()
                        viewModel.refreshRoomTriviaScores()
                    }) {
                        Icon(Icons.Default.Refresh, contentDescription = "Refresh")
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
            if (activeRound != null) {
                item {
                    TriviaRushActiveRoundCard(
                        round = activeRound,
                        nickname = nickname,
                        onNicknameChanged = { nickname = it.take(40) },
                        onAnswer = { answer -> viewModel.answerRoomTrivia(activeRound.roundId, answer, nickname) },
                        canManage = canManage,
                        onCancel = { viewModel.cancelRoomTrivia(activeRound.roundId) }
                    )
                }
            }
            item { TriviaRushInfoCard() }
            if (canManage) {
                item {
                    TriviaRushControlCard(
                        isLive = isLive,
                        activeRound = activeRound,
                        questionInput = questionInput,
                        onQuestionChanged = { questionInput = it.take(60) },
                        onOpenStore = onOpenStore,
                        onRefresh = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshEntertainmentBackendModules()
                            viewModel.refreshActiveRoomTriviaRounds()
                        },
                        onStart = { viewModel.startRoomTrivia(questionInput, onGameStarted) }
                    )
                }
            }
            // The scoreboard is shown to every user, whether or not a round is active.
            item {
                TriviaRushScoreboardCard(
                    scores = roomTriviaScores,
                    onRefresh = { viewModel.refreshRoomTriviaScores() }
                )
            }
        }
    }
}
