/*
 * Shows the entertainment hub for one chat room. The screen reads the room's poll, game,
 * audio-stage, directory and backend state from ChatViewModel and passes it to
 * EntertainmentHubEngine.roomActivities. It renders the resulting activity specs as a summary
 * strip followed by one card per activity. The same thirteen refresh calls run once when the
 * screen enters composition and again each time the toolbar refresh button is tapped. Card actions
 * are routed to onOpenRoute or onOpenStore depending on the activity's state and the action's
 * route.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityAction
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivitySpec
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.entertainment.core.EntertainmentActivityState

/**
 * The screen holds no state of its own. Every value comes from view-model flows, and the activity
 * list is rebuilt on each recomposition.
 */
@Composable
fun RoomEntertainmentHubScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
    onOpenStore: (String) -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED. Any
    // emission from these eight flows triggers recomposition, which reruns roomActivities.
    val activePoll by viewModel.activeRoomPoll.collectAsStateWithLifecycle()
    val activeGames by viewModel.activeRoomGames.collectAsStateWithLifecycle()
    val audioStage by viewModel.roomAudioStage.collectAsStateWithLifecycle()
    val directory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    val pollAvailable by viewModel.roomPollAvailable.collectAsStateWithLifecycle()
    val gameAvailable by viewModel.roomGameAvailable.collectAsStateWithLifecycle()
    val backendStatuses by viewModel.roomEntertainmentBackendStatuses.collectAsStateWithLifecycle()
    val backendModules by viewModel.roomEntertainmentBackendModules.collectAsStateWithLifecycle()

    // This is not wrapped in remember, so it is recomputed on every recomposition. contactJid is
    // read directly as a plain property, not collected from a flow.
    val activities = EntertainmentHubEngine.roomActivities(
        roomJid = viewModel.contactJid,
        pollAvailable = pollAvailable,
        activePoll = activePoll,
        gameAvailable = gameAvailable,
        activeGames = activeGames,
        audioStage = audioStage,
        canManageRoom = directory.canManageRoom,
        backendStatuses = backendStatuses,
        backendModules = backendModules
    )

    // The Unit key makes this run once per entry into composition, not on recomposition. It reruns
    // if the screen leaves and re-enters composition. The refresh button below repeats this list,
    // so both lists must be changed together.
    LaunchedEffect(Unit) {
        viewModel.refreshRoomPaidTools()
        viewModel.refreshRoomDirectory()
        viewModel.refreshActiveRoomPoll()
        viewModel.refreshActiveRoomGames()
        viewModel.refreshActiveRoomLudoGames()
        viewModel.refreshActiveRoomTriviaRounds()
        viewModel.refreshActiveRoomDrawRounds()
        viewModel.refreshActiveRoomSpinRounds()
        viewModel.refreshActiveRoomSlotRounds()
        viewModel.refreshActiveRoomVaultRounds()
        viewModel.refreshRoomAudioStage()
        viewModel.refreshEntertainmentBackendModules()
        viewModel.refreshRoomEntertainmentBackendStatus()
    }

    // The Scaffold's padding is applied to the LazyColumn so that the first item starts below the
    // top app bar.
    Scaffold(topBar = {
        TopAppBar(
            title = { EntertainmentHubTitle() },
            navigationIcon = { IconButton(onClick = onBack) { EntertainmentBackIcon() } },
            actions = {
                IconButton(onClick = {
                    viewModel.refreshRoomPaidTools()
                    viewModel.refreshRoomDirectory()
                    viewModel.refreshActiveRoomPoll()
                    viewModel.refreshActiveRoomGames()
                    viewModel.refreshActiveRoomLudoGames()
                    viewModel.refreshActiveRoomTriviaRounds()
                    viewModel.refreshActiveRoomDrawRounds()
                    viewModel.refreshActiveRoomSpinRounds()
                    viewModel.refreshActiveRoomSlotRounds()
                    viewModel.refreshActiveRoomVaultRounds()
                    viewModel.refreshRoomAudioStage()
                    viewModel.refreshEntertainmentBackendModules()
                    viewModel.refreshRoomEntertainmentBackendStatus()
                }) { EntertainmentRefreshIcon() }
            }
        )
    }) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // All three counts come from the same list. For example, five activities with two
            // Live, two Available and one Locked show 2, 2 and 1. The exhaustive when in
            // EntertainmentActivityCard shows these three states are the only ones, so the counts
            // add up to the size of the list.
            item {
                EntertainmentSummaryStrip(
                    active = activities.count { it.state == EntertainmentActivityState.Live },
                    available = activities.count { it.state == EntertainmentActivityState.Available },
                    locked = activities.count { it.state == EntertainmentActivityState.Locked }
                )
            }
            // Compose requires lazy keys to be unique, so each activity kind may appear at most
            // once. With the branch below, a Live activity whose action has route "x" calls
            // onOpenRoute("x"). A Locked activity opens its storeTab even when the action has a
            // route.
            items(activities, key = { it.kind.name }) { activity ->
                EntertainmentActivityCard(
                    activity = activity,
                    onAction = { action ->
                        // Locked activities and actions without a route lead to the store tab
                        if (activity.state != EntertainmentActivityState.Locked && action.route != null) onOpenRoute(action.route)
                        else onOpenStore(activity.storeTab)
                    }
                )
            }
        }
    }
}

/**
 * The title text comes from a string resource, so it follows the device locale.
 */
@Composable
private fun EntertainmentHubTitle() = Text(stringResource(R.string.entertainment_hub_title))

@Composable
private fun EntertainmentBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, null)

@Composable
private fun EntertainmentRefreshIcon() = Icon(Icons.Default.Refresh, null)

/** The live, available and locked counts in one row. */
@Composable
private fun EntertainmentSummaryStrip(active: Int, available: Int, locked: Int) {
    // SpaceBetween places the first label at the start edge, the second in the middle and the
    // third at the end edge.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        // Each label is the resource text, then a colon and a space, then the number.
        Text("${stringResource(R.string.entertainment_live_count)}: $active", style = MaterialTheme.typography.labelLarge)
        Text("${stringResource(R.string.entertainment_available_count)}: $available", style = MaterialTheme.typography.labelLarge)
        Text("${stringResource(R.string.entertainment_locked_count)}: $locked", style = MaterialTheme.typography.labelLarge)
    }
}

/** One activity: its icon, title, state and metric, and its actions. */
@Composable
private fun EntertainmentActivityCard(activity: EntertainmentActivitySpec, onAction: (EntertainmentActivityAction) -> Unit) {
    // This when is used as an expression, so it must be exhaustive. Adding a new state value will
    // fail to compile until a label resource is mapped here.
    val state = when (activity.state) {
        EntertainmentActivityState.Live -> R.string.entertainment_state_live
        EntertainmentActivityState.Available -> R.string.entertainment_state_available
        EntertainmentActivityState.Locked -> R.string.entertainment_state_locked
    }
    ElevatedCard(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(activity.icon, null, tint = activity.accent)
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the title all leftover width in the row, which pushes the state
                // label to the end edge.
                Text(stringResource(activity.titleRes), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(stringResource(state), style = MaterialTheme.typography.labelMedium, color = activity.accent)
            }
            Text(stringResource(activity.descriptionRes), style = MaterialTheme.typography.bodySmall)
            // isNotBlank hides the metric when it is empty or whitespace only, so no empty line is
            // drawn.
            if (activity.metric.isNotBlank()) Text(activity.metric, style = MaterialTheme.typography.labelMedium)
            Row {
                // listOfNotNull drops missing actions, so a card shows zero, one or two buttons,
                // with the primary button first.
                listOfNotNull(activity.primaryAction, activity.secondaryAction).forEach { action ->
                    TextButton(onClick = { onAction(action) }) {
                        Icon(action.icon, null)
                        // An icon-only action shows just its icon, with neither the spacer nor the
                        // label.
                        if (!action.iconOnly) {
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(action.labelRes))
                        }
                    }
                }
            }
        }
    }
}
