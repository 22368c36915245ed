/*
 * Draws two Compose screens for room polls, both fed by ChatViewModel: the first shows the active
 * poll, a creation form and the archive, and the second shows only results. Each screen collects
 * view-model flows with collectAsStateWithLifecycle and asks for fresh data once on entry, so the
 * lists redraw whenever those flows emit. The form's question, option drafts, duration and voter
 * group are held in remembered local state and passed to createRoomPoll on submit. Every poll,
 * active or archived, is drawn by PollResultsCard, which ranks options by votes and sizes each bar
 * as a share of the total, and PollChoiceRow supplies the segmented pickers.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.ui.text.style.TextOverflow
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi
import org.zentadex.talk24.domain.entertainment.RoomPollOptionUi
import org.zentadex.talk24.ui.chat.ChatViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomPollScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
  // Collection follows the lifecycle, so updates pause while the screen is below STARTED and these
  // values resume from the flows' current state.
  val activePoll by viewModel.activeRoomPoll.collectAsStateWithLifecycle()
  val archive by viewModel.roomPollArchive.collectAsStateWithLifecycle()
  val directory by viewModel.roomDirectory.collectAsStateWithLifecycle()
  var question by remember { mutableStateOf("") }
  var optionDrafts by remember { mutableStateOf(listOf("", "")) }
  // The default must equal one of the picker keys ("86400") after toString(), or no duration
  // segment shows as selected.
  var duration by remember { mutableStateOf(86_400L) }
  // As with duration, "all" matches a picker key, so the first voter segment starts selected.
  var voters by remember { mutableStateOf("all") }
  // Only users for whom the directory reports management rights see the creation form; others get
  // results and the archive only.
  val canManageRoom = directory.canManageRoom

  // Keying on Unit runs these refreshes once when the screen enters composition, not on each
  // recomposition; the directory is refreshed too because canManageRoom depends on it.
  LaunchedEffect(Unit) {
    viewModel.refreshRoomDirectory()
    viewModel.refreshActiveRoomPoll()
    viewModel.refreshRoomPollArchive()
  }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Room Polls") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
      )
    },
  ) { padding ->
    LazyColumn(
      modifier = Modifier.fillMaxSize().padding(padding),
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      // An inactive poll is hidden entirely, so the list starts with the form or the archive
      // heading.
      if (activePoll.active) {
        item {
          PollResultsCard(
            activePoll.question,
            activePoll.options,
            activePoll.totalVotes,
            stringResource(R.string.room_poll_active_now),
          )
        }
      }
      if (canManageRoom) {
        item {
          ElevatedCard(shape = RoundedCornerShape(18.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
              Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.HowToVote, null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.room_poll_create), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
              }
              OutlinedTextField(
                value = question,
                onValueChange = { question = it.take(180) },
                label = { Text(stringResource(R.string.room_poll_question)) },
                modifier = Modifier.fillMaxWidth(),
              )
              // Each draft row is bound to its index, so editing or removing acts on the list
              // position shown.
              optionDrafts.forEachIndexed { index, option ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                  OutlinedTextField(
                    value = option,
                    onValueChange = { value -> val next = optionDrafts.toMutableList(); next[index] = value.take(80); optionDrafts = next },
                    label = { Text(stringResource(R.string.room_poll_option_number, index + 1)) },
                    modifier = Modifier.weight(1f),
                  )
                  // The guard and the enabled flag both keep at least two option rows; for
                  // example, with three drafts, removing index 1 leaves the first and third.
                  IconButton(onClick = { if (optionDrafts.size > 2) optionDrafts = optionDrafts.toMutableList().apply { removeAt(index) } }, enabled = optionDrafts.size > 2) {
                    Icon(Icons.Default.RemoveCircleOutline, null)
                  }
                }
              }
              // New options are appended empty and stop at 12 rows; taps past that limit do
              // nothing.
              TextButton(onClick = { if (optionDrafts.size < 12) optionDrafts = optionDrafts + "" }) { Text(stringResource(R.string.room_poll_add_option)) }
              // Picker keys are strings, so the current duration is turned into a string for
              // matching and the chosen key is parsed back with toLong().
              PollChoiceRow(stringResource(R.string.room_poll_duration), duration.toString(), listOf(
                "3600" to stringResource(R.string.room_poll_duration_1h),
                "21600" to stringResource(R.string.room_poll_duration_6h),
                "86400" to stringResource(R.string.room_poll_duration_1d),
                "259200" to stringResource(R.string.room_poll_duration_3d),
              )) { duration = it.toLong() }
              PollChoiceRow(stringResource(R.string.room_poll_who_can_vote), voters, listOf("all" to stringResource(R.string.room_poll_voters_all), "members" to stringResource(R.string.room_poll_voters_members))) { voters = it }
              // Blank drafts don't count: ["Yes", " ", "No"] gives 2 filled options and enables
              // the button, while ["Yes", ""] does not.
              val canCreate = question.isNotBlank() && optionDrafts.count { it.isNotBlank() } >= 2
              // The drafts are passed as they stand, blank entries included; afterwards only the
              // question and options reset, while the chosen duration and voter group stay for the
              // next poll.
              Button(
                onClick = {
                  viewModel.createRoomPoll(question, optionDrafts, duration, voters)
                  question = ""; optionDrafts = listOf("", "")
                },
                enabled = canCreate,
                modifier = Modifier.fillMaxWidth(),
              ) { Text(stringResource(R.string.room_poll_create_action)) }
            }
          }
        }
      }
      item { Text(stringResource(R.string.room_poll_archive), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
      if (archive.isEmpty()) {
        item { Text(stringResource(R.string.room_poll_no_archive), color = MaterialTheme.colorScheme.onSurfaceVariant) }
      } else {
        // pollId keys keep each archived card's identity stable as the list changes; LazyColumn
        // requires these keys to be unique.
        items(archive, key = { it.pollId }) { poll -> ArchivedPollItem(archive, poll) }
      }
    }
  }
}

/**
 * The read-only counterpart of RoomPollScreen: it has no form and no directory refresh, and it
 * uses the same active-poll and archive flows and the same cards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomPollResultsScreen(viewModel: ChatViewModel, onBack: () -> Unit) {
  val activePoll by viewModel.activeRoomPoll.collectAsStateWithLifecycle()
  val archive by viewModel.roomPollArchive.collectAsStateWithLifecycle()
  // Runs once on entry, like the effect in RoomPollScreen, but only for the poll and archive data
  // shown here.
  LaunchedEffect(Unit) { viewModel.refreshActiveRoomPoll(); viewModel.refreshRoomPollArchive() }
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text("Poll Results") },
        navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
      )
    },
  ) { padding ->
    LazyColumn(
      modifier = Modifier.fillMaxSize().padding(padding),
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
      if (activePoll.active) {
        item { PollResultsCard(activePoll.question, activePoll.options, activePoll.totalVotes, stringResource(R.string.room_poll_active_now)) }
      }
      item { Text("Archived results", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold) }
      if (archive.isEmpty()) {
        item { Text(stringResource(R.string.room_poll_no_archive), color = MaterialTheme.colorScheme.onSurfaceVariant) }
      } else {
        items(archive, key = { it.pollId }) { poll -> ArchivedResultItem(archive, poll) }
      }
    }
  }
}

/** One archived poll on the poll screen, as a finished results card. */
@Composable
private fun ArchivedPollItem(archive: List<RoomPollArchiveUi>, poll: RoomPollArchiveUi) =
  PollResultsCard(poll.question, poll.options, poll.totalVotes, stringResource(R.string.room_poll_finished))

/** One archived poll on the results screen, as a finished results card. */
@Composable
private fun ArchivedResultItem(archive: List<RoomPollArchiveUi>, poll: RoomPollArchiveUi) =
  PollResultsCard(poll.question, poll.options, poll.totalVotes, stringResource(R.string.room_poll_finished))

/**
 * A labelled single-choice segmented row in which each pair is (stored value, visible label); a
 * segment is selected when its value equals selected, and taps report the value rather than the
 * label.
 */
@Composable
private fun PollChoiceRow(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(text = label, style = MaterialTheme.typography.labelLarge)
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            options.forEachIndexed { index, (value, optionLabel) ->
                SegmentedButton(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    shape = SegmentedButtonDefaults.itemShape(index, options.size),
                ) {
                    // Labels are held to one line with an ellipsis, so long translations don't
                    // grow the segment height.
                    Text(optionLabel, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/**
 * Renders one poll as a card with a heading, the question, one ranked row per option with a vote
 * bar, and the total vote count.
 */
@Composable
fun PollResultsCard(
    question: String,
    options: List<RoomPollOptionUi>,
    totalVotes: Int,
    heading: String,
) {
    // At least 1 so a poll without votes doesn't divide by zero
    val maxVotes = totalVotes.coerceAtLeast(1)
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = heading,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = question,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            // sortedByDescending is stable, so tied options keep their given order; the leading
            // number is the rank after sorting, not the option's original position.
            options
                .sortedByDescending { it.votes }
                .forEachIndexed { index, option ->
                    val progress = (option.votes.toFloat() / maxVotes.toFloat()).coerceIn(0f, 1f)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "${index + 1}",
                            modifier = Modifier.width(28.dp),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // Option text takes the remaining width, so the vote count stays at
                            // the right edge even for long options.
                            Row(verticalAlignment = Alignment.Top) {
                                Text(
                                    text = option.text,
                                    modifier = Modifier.weight(1f),
                                )
                                Text("${option.votes}")
                            }
                            LinearProgressIndicator(
                                progress = { progress },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(6.dp),
                            )
                        }
                    }
                }
            // This shows the raw totalVotes, not the coerced divisor, so a poll with no votes
            // reads as 0.
            Text(
                text = stringResource(R.string.room_poll_total_votes, totalVotes),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
