/*
 * Renders the room's Ludo Wheel screen from ChatViewModel state flows. It collects backend
 * statuses, active games, scores and the room directory, then derives enabled and manage flags
 * from them. It asks the view model to reload all of that data once when the screen opens. The
 * body is a scrolling column: a hero item, a live-game card when a game is active, a start-game
 * card shown only to managers, and a scoreboard. User actions call back into the view model, and
 * starting a game hands onGameStarted along to startRoomLudo.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Refresh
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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomLudoWheelScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onGameStarted: () -> Unit,
    onOpenStore: () -> Unit
) {
    val statuses by viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    // The status is the entry whose id is "ludo_wheel". If no such entry exists, every flag
    // derived from it below falls back to false.
    val status = statuses.firstOrNull { it.id == "ludo_wheel" }
    val activeGames by viewModel.activeRoomLudoGames.collectAsStateWithLifecycle()
    val scores by viewModel.roomLudoScores.collectAsStateWithLifecycle()
    val directory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    // Only the first game flagged active is shown. Any later active entries in the list are
    // ignored by this screen.
    val activeGame = activeGames.firstOrNull { it.active }
    val isEnabled = (status?.enabled ?: false)

    val isLive = (status?.live ?: false)
    // Manage rights come from either the backend status or primary ownership in the directory. A
    // primary owner therefore sees the start card even before any status entry has loaded.
    val canManage = (status?.canManage ?: false) || directory.isPrimaryOwner
    // The prize text is local remembered state and is lost when the screen leaves composition. Its
    // current value is what startRoomLudo receives when start is pressed.
    var prize by remember { mutableStateOf("") }
    // Keyed on Unit, so these five refreshes run once when the screen enters composition and not
    // on later recompositions.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomEntertainmentBackendStatus()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshRoomDirectory()
        viewModel.refreshActiveRoomLudoGames()
        viewModel.refreshRoomLudoScores()
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ludo Wheel") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The toolbar refresh reloads only the backend status and the active
                        // games. Scores have their own refresh on the scoreboard card.
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    IconButton(
                        onClick = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshActiveRoomLudoGames()
                        }
                    ) {
                        Icon(
                            Icons.Outlined.Refresh,
                            contentDescription = "Refresh"
                        )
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
            item {
                LudoWheelHero()
            }
            if (activeGame != null) {
                // The cancel callback captures the gameId of the game shown here, so it targets
                // that game even if the list later changes.
                item { LudoWheelLiveAdminCard(activeGame,canManage) { viewModel.cancelRoomLudo(activeGame.gameId) } }
            }
            if (canManage) {
                item {
                    // The start card is shown whenever the user can manage, even while isEnabled
                    // is false or a game is already active. Both values are passed down.
                    LudoWheelActionCard(
                        enabled = isEnabled,
                        activeGame = activeGame,
                        prize = prize,
                        // Prize text is capped at 60 characters
                        onPrizeChange = { prize = it.take(60) },
                        onOpenStore = onOpenStore,
                        onRefresh = {
                            viewModel.refreshRoomEntertainmentBackendStatus()
                            viewModel.refreshActiveRoomLudoGames()
                        },
                        onStartGame = { viewModel.startRoomLudo(prize, onGameStarted) }
                    )
                }
            }
            item {
                // The scoreboard is shown to every user, whatever their manage rights.
                LudoWheelScoreboardCard(
                    scores = scores,
                    onRefresh = { viewModel.refreshRoomLudoScores() }
                )
            }
        }
    }
}
