/*
 * Builds the screen for starting and managing a room game, driven by two state flows from
 * ChatViewModel: the room's active games and its directory. The first game with `active` set
 * blocks both start buttons and shows an admin card for refreshing or cancelling it. Opponents
 * come from the directory's participants and visitors, or from typed text. Picking a candidate and
 * typing a JID keep each other in sync, and the result is passed to `startRoomGame`. Room managers
 * also get a three-way policy selector that reports each choice to `setRoomGamePolicy`.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.chat.ChatViewModel

/**
 * `onGameStarted` is not called here directly; both start buttons pass it to `startRoomGame` as a
 * callback, and it defaults to a no-op.
 */
@Composable
fun RoomGameScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onGameStarted: () -> Unit = {}
) {
    // Collection pauses while the lifecycle is below STARTED, so these values can lag until the
    // screen is visible again.
    val activeRoomGames by viewModel.activeRoomGames.collectAsStateWithLifecycle()
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    // Only the first active game counts. Null here enables both start buttons and leaves out the
    // admin card.
    val ui = activeRoomGames.firstOrNull { it.active }
    // These values use `remember`, not `rememberSaveable`, so the name, opponent, selection and
    // policy reset when the activity is recreated.
    var gameName by remember { mutableStateOf("") }
    var opponentInput by remember { mutableStateOf("") }
    var selectedParticipant by remember { mutableStateOf<RoomParticipant?>(null) }
    // The policy starts as "all" on every entry and is never read back from the view model, so the
    // highlighted segment reflects only this screen's last click.
    var policy by remember { mutableStateOf("all") }
    // Recomputed only when either directory list changes. Entries with a blank JID are dropped.
    // `distinctBy` keeps the first of any JIDs that differ only in case, so a participant "Ann@h"
    // wins over a visitor "ann@h". The rest are ordered case-insensitively by `gameDisplayName`.
    val challengeCandidates = remember(roomDirectory.participants, roomDirectory.visitors) {
        (roomDirectory.participants + roomDirectory.visitors)
            .filter { !it.bareJid.isNullOrBlank() }
            .distinctBy { it.bareJid.orEmpty().lowercase() }
            .sortedBy { gameDisplayName(it).lowercase() }
    }
    // A picked participant with a JID wins over the typed input
    val opponentJid = selectedParticipant?.bareJid.orEmpty().ifBlank { opponentInput.trim() }

    // Keyed on Unit, so both refreshes run once each time the screen enters composition, not on
    // recomposition. The directory refresh is requested before the games refresh.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomDirectory()
        viewModel.refreshActiveRoomGames()
    }

    // The top bar holds only a navigation button that calls `onBack`.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The overview strip is always shown first, with or without an active game.
            item { GameOverviewStrip(activeGame = ui) }
            if (ui != null) {
                item {
                    // Cancel uses the `gameId` of the game captured at this composition. The card
                    // disappears once a refresh reports no active game.
                    ActiveChallengeAdminCard(
                        activeGame = ui,
                        onRefresh = { viewModel.refreshActiveRoomGames() },
                        onCancel = { viewModel.cancelRoomGame(ui.gameId) }
                    )
                }
            }
            item {
                ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.PlayArrow, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                stringResource(R.string.room_game_new_challenge),
                                fontWeight = FontWeight.Black,
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // `take(40)` also truncates pasted text, so the name passed to
                        // `startRoomGame` never exceeds 40 characters; it may be empty.
                        OutlinedTextField(
                            value = gameName,
                            onValueChange = { gameName = it.take(40) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        // A game against the computer passes an empty opponent JID. It is allowed
                        // only while no game is active.
                        Button(
                            onClick = { viewModel.startRoomGame("computer", "", gameName, onGameStarted) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = ui == null
                        ) {
                        }
                        Text(
                            stringResource(R.string.room_game_choose_opponent),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                        // This happens when no participant or visitor has a non-blank JID, even if
                        // the room has people in it.
                        if (challengeCandidates.isEmpty()) {
                            Text(
                                stringResource(R.string.room_game_no_online_opponents),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        } else {
                            // Picking a candidate also copies its JID into the text field below,
                            // so the field and the selection agree.
                            ChallengeCandidateList(
                                candidates = challengeCandidates,
                                selectedParticipant = selectedParticipant,
                                onSelectParticipant = {
                                    selectedParticipant = it
                                    opponentInput = it.bareJid.orEmpty()
                                }
                            )
                        }
                        // Input is capped at 120 characters. Each edit re-matches the new text
                        // against the candidates and clears the selection when nothing matches.
                        OutlinedTextField(
                            value = opponentInput,
                            onValueChange = {
                                opponentInput = it.take(120)
                                selectedParticipant = challengeCandidates.firstOrNull {
                                    // The match ignores case but not spaces. For example,
                                    // "bob@host " with a trailing space selects no one, yet
                                    // `opponentJid` trims it to "bob@host" and the challenge can
                                    // still start.
                                    participant -> participant.bareJid.equals(opponentInput, ignoreCase = true)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                        // Shown only when a candidate is picked or the typed text equals a
                        // candidate's JID.
                        selectedParticipant?.let {
                            Text(
                                stringResource(R.string.room_game_selected_opponent, gameDisplayName(it)),
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Enabled only when no game is active and `opponentJid` contains "@". For
                        // example, "bob" leaves the button disabled and "bob@host" enables it; no
                        // further format check is made here.
                        OutlinedButton(
                            onClick = { viewModel.startRoomGame("person", opponentJid, gameName, onGameStarted) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = ui == null && opponentJid.contains("@")
                        ) {
                        }
                        // Tells the user why both start buttons are disabled.
                        if (ui != null) {
                            Text(
                                stringResource(R.string.room_game_start_blocked_active),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
            // The permissions card appears only when the directory reports that the user can
            // manage the room.
            if (roomDirectory.canManageRoom) {
                item {
                    ElevatedCard(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Default.Security, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    stringResource(R.string.room_game_permissions),
                                    fontWeight = FontWeight.Black,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }
                            // Each segment pairs the policy string sent to the view model with its
                            // label. The list index sets the segment's corner shape.
                            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                                // The `count = 3` in `itemShape` must match the size of this list,
                                // or the segment corners will be wrong. A click updates the local
                                // highlight first, then calls `setRoomGamePolicy`; nothing here
                                // reverts the highlight if that call fails.
                                listOf(
                                    "all" to R.string.room_game_policy_all,
                                    "members" to R.string.room_game_policy_members,
                                    "owner" to R.string.room_game_policy_owner
                                ).forEachIndexed { index, (value, labelRes) ->
                                    SegmentedButton(
                                        selected = policy == value,
                                        onClick = {
                                            policy = value
                                            viewModel.setRoomGamePolicy(value)
                                        },
                                        shape = SegmentedButtonDefaults.itemShape(index = index, count = 3)
                                    ) {
                                        // Three segments share one row, so each label is held to
                                        // one line and ellipsized rather than wrapped.
                                        Text(
                                            text = stringResource(labelRes),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
