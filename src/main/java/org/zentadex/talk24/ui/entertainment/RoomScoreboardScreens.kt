package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.chat.ChatViewModel

/** The room's tic-tac-toe scoreboard; tab 0 is this room, tab 1 the whole platform. */
@Composable
fun RoomGameScoreboardScreen(viewModel: ChatViewModel, initialScoreTab: Int, onBack: () -> Unit) {
    val roomScores by viewModel.roomGameScores.collectAsStateWithLifecycle()
    val platformScores by viewModel.platformGameScores.collectAsStateWithLifecycle()
    var tab by remember { mutableIntStateOf(initialScoreTab) }
    LaunchedEffect(tab) { if (tab == 0) viewModel.refreshRoomGameScores() else viewModel.refreshPlatformGameScores() }
    val rows = (if (tab == 0) roomScores else platformScores).map { ScoreRow(it.nickname.ifBlank { it.player }, "${it.wins} / ${it.losses} / ${it.draws}", it.points) }
    ScoreboardScaffold(stringResource(R.string.room_game_scoreboard_title), tab, { tab = it }, rows, onBack)
}

/** The scoreboard of one entertainment activity; tab 0 is this room, tab 1 the whole platform. */
@Composable
fun RoomActivityScoreboardScreen(viewModel: ChatViewModel, activityName: String, initialScoreTab: Int, onBack: () -> Unit) {
    val roomScores by viewModel.roomEntertainmentActivityScores.collectAsStateWithLifecycle()
    val platformScores by viewModel.platformEntertainmentActivityScores.collectAsStateWithLifecycle()
    var tab by remember { mutableIntStateOf(initialScoreTab) }
    LaunchedEffect(tab, activityName) { viewModel.refreshEntertainmentActivityScores(activityName, tab == 1) }
    val rows = (if (tab == 0) roomScores else platformScores).map { ScoreRow(it.nickname.ifBlank { it.player }, "${it.wins} / ${it.plays}", it.points) }
    ScoreboardScaffold(stringResource(R.string.entertainment_activity_scoreboard_title), tab, { tab = it }, rows, onBack)
}

private data class ScoreRow(val name: String, val detail: String, val points: Int)

@Composable
private fun ScoreboardScaffold(title: String, tab: Int, onTab: (Int) -> Unit, rows: List<ScoreRow>, onBack: () -> Unit) {
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { onTab(0) }, text = { Text(stringResource(R.string.room_game_room_scores)) })
                Tab(selected = tab == 1, onClick = { onTab(1) }, text = { Text(stringResource(R.string.room_game_platform_scores)) })
            }
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (rows.isEmpty()) item { Text(stringResource(R.string.room_game_scoreboard_empty), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                itemsIndexed(rows) { index, row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("${index + 1}", fontWeight = FontWeight.Bold)
                        Text(row.name, modifier = Modifier.weight(1f))
                        Text(row.detail, style = MaterialTheme.typography.labelMedium)
                        Text("${row.points}", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
