/*
 * Shows a room's poll screen: the results of the current poll, a form to create a new poll for
 * users who can manage the room, and the archive of earlier polls. Poll and room data come from
 * three ChatViewModel flows, while the draft question, option list, duration and voter scope live
 * in remembered local state that survives recomposition but is lost when the screen leaves
 * composition. On first composition the screen asks the view model to refresh the active poll and
 * the archive. Submitting the form passes the draft to createRoomPoll and then resets the question
 * and options.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HowToVote
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.R

/**
 * The opt-in is needed because Material 3 marks some APIs used here, such as TopAppBar, as
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomPollScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the screen.
    val activePoll by viewModel.activeRoomPoll.collectAsStateWithLifecycle()
    val roomPollArchive by viewModel.roomPollArchive.collectAsStateWithLifecycle()
    val roomDirectory by viewModel.roomDirectory.collectAsStateWithLifecycle()
    var question by remember { mutableStateOf("") }
    // The list starts with two empty slots because removal stops at two and submitting needs at
    // least two non-blank entries.
    var options by remember { mutableStateOf(listOf("", "")) }
    // 86_400 matches the key of the one-day choice below, so that segment starts selected.
    var durationSeconds by remember { mutableStateOf(86_400L) }
    // This must equal one of the keys offered by the voter choice row, or no segment shows as
    // selected.
    var allowedVoters by remember { mutableStateOf("all") }
    // This is read on every recomposition. Hiding the form does not clear the draft, because the
    // draft state is remembered at screen level.
    val canCreatePoll = roomDirectory.canManageRoom

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.refreshActiveRoomPoll()
        viewModel.refreshRoomPollArchive()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {}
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
            // Only the active flag decides whether the card appears. The other fields of an
            // inactive poll are ignored.
            if (activePoll.active) {
                item {
                    PollResultsCard(
                        question = activePoll.question,
                        options = activePoll.options,
                        totalVotes = activePoll.totalVotes,
                        heading = stringResource(R.string.room_poll_active_now),
                    )
                }
            }

            if (canCreatePoll) {
                item {
                    ElevatedCard(
                        shape = RoundedCornerShape(18.dp),
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Filled.HowToVote,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    text = stringResource(R.string.room_poll_create),
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                            }

                            // take(180) trims silently. For example, pasting 200 characters keeps
                            // only the first 180.
                            OutlinedTextField(
                                value = question,
                                onValueChange = { question = it.take(180) },
                                modifier = Modifier.fillMaxWidth(),
                                label = {},
                            )

                            options.forEachIndexed { index, option ->
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // Each field writes by its position. The list is copied and
                                    // reassigned because changing it in place would not notify
                                    // Compose and the screen would not update.
                                    OutlinedTextField(
                                        value = option,
                                        onValueChange = { value ->
                                            options = options.toMutableList().also { updated ->
                                                updated[index] = value.take(80)
                                            }
                                        },
                                        modifier = Modifier.weight(1f),
                                        label = {
                                            Text(stringResource(R.string.room_poll_option_number, index + 1))
                                        },
                                    )

                                    // Rows are tracked by index. Removing index 1 from
                                    // ["a","b","c"] moves "c" into slot 1, and its label becomes
                                    // option 2.
                                    IconButton(
                                        onClick = {
                                            if (options.size > 2) {
                                                options = options.toMutableList().also { updated ->
                                                    updated.removeAt(index)
                                                }
                                            }
                                        },
                                        enabled = options.size > 2,
                                    ) {}
                                }
                            }

                            TextButton(
                                onClick = {
                                    if (options.size < 12) {
                                        options = options + ""
                                    }
                                },
                            ) {}

                            // PollChoiceRow works with String keys, so the seconds go out as text
                            // and come back through toLong. Picking the 6h choice turns "21600"
                            // into 21600L. The keys must stay numeric, or toLong will throw.
                            PollChoiceRow(
                                label = stringResource(R.string.room_poll_duration),
                                selected = durationSeconds.toString(),
                                options = listOf(
                                    3_600.toString() to stringResource(R.string.room_poll_duration_1h),
                                    21_600.toString() to stringResource(R.string.room_poll_duration_6h),
                                    86_400.toString() to stringResource(R.string.room_poll_duration_1d),
                                    259_200.toString() to stringResource(R.string.room_poll_duration_3d),
                                ),
                                onSelect = { durationSeconds = it.toLong() },
                            )

                            PollChoiceRow(
                                label = stringResource(R.string.room_poll_who_can_vote),
                                selected = allowedVoters,
                                options = listOf(
                                    "all" to stringResource(R.string.room_poll_voters_all),
                                    "members" to stringResource(R.string.room_poll_voters_members),
                                ),
                                onSelect = { allowedVoters = it },
                            )

                            // Whitespace-only entries count as blank. ["Pizza", " ", "Soup"] has
                            // two filled options and enables the button, while ["Pizza", ""] has
                            // one and does not.
                            val canSubmit = question.isNotBlank() && options.count { it.isNotBlank() } >= 2
                            // Only the question and options are reset here, so the next poll keeps
                            // the last duration and voter choice. The reset happens right after
                            // the call returns and does not wait for any result.
                            Button(
                                onClick = {
                                    viewModel.createRoomPoll(question, options, durationSeconds, allowedVoters)
                                    question = ""
                                    options = listOf("", "")
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = canSubmit,
                            ) {}
                        }
                    }
                }
            }

            item {}

            if (roomPollArchive.isEmpty()) {
                item {}
            } else {
                // pollId is used as the item key, so it must be unique in the archive. Duplicate
                // keys make LazyColumn throw.
                items(roomPollArchive, key = { it.pollId }) { poll ->
                    RoomPollArchiveItem(poll)
                }
            }
        }
    }
}
