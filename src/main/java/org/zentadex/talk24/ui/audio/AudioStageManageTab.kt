/*
 * Renders the management tab for a room's audio stage: a status card, and, only when the stage is
 * enabled, editable title and phrase fields, a guest-chair count picker, save and live-toggle
 * buttons, and one row per seat. Edits are held in local drafts keyed to the incoming stage
 * values, so they reach the caller only through the callbacks. A refresh is requested once when
 * the tab enters composition. Seat actions pass the seat index, plus the occupant or the chosen
 * participant's JID and nickname, to the caller, which is expected to push back an updated stage.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.model.RoomParticipant

@Composable
fun AudioStageManageTab(
    stage: RoomAudioStageUi,
    inviteCandidates: List<RoomParticipant>,
    canEdit: Boolean,
    onRefresh: () -> Unit,
    onSave: (String, String, Int) -> Unit,
    onLiveChange: (Boolean) -> Unit,
    onRequestSeat: (Int) -> Unit,
    onApproveSeat: (Int, String) -> Unit,
    onInviteSeat: (Int, String, String) -> Unit,
    onClearSeat: (Int) -> Unit
) {
    // Keying remember on the stage value drops the draft whenever a reloaded stage brings a
    // different title. Unsaved typing is lost then, but it survives reloads that keep the same
    // title.
    val title = remember(stage.title) { mutableStateOf(stage.title) }
    val phrase = remember(stage.phrase) { mutableStateOf(stage.phrase) }
    // Values outside the chip range are clamped: 12 becomes 10 and 1 becomes 3. A value such as 4
    // passes through unchanged and matches none of the chips, so no chip shows as selected until
    // the user picks one.
    val guestSeats = remember(stage.guestSeats) { mutableIntStateOf(stage.guestSeats.coerceIn(3, 10)) }

    // The Unit key runs this only on first composition, not on recomposition. Later stage updates
    // do not trigger another refresh.
    LaunchedEffect(Unit) { onRefresh() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        AudioStageStatusCard(stage)
        // A disabled stage shows only the status card and this notice, with no fields, buttons or
        // seat rows.
        if (!stage.enabled) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(
                    stringResource(R.string.audio_stage_disabled),
                    modifier = Modifier.padding(16.dp)
                )
            }
        } else {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it.take(80) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canEdit && stage.canManage,
                label = { Text(stringResource(R.string.audio_stage_title)) },
                leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            OutlinedTextField(
                value = phrase.value,
                onValueChange = { phrase.value = it.take(160) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canEdit && stage.canManage,
                label = { Text(stringResource(R.string.audio_stage_phrase)) },
                maxLines = 3,
                minLines = 2,
                shape = RoundedCornerShape(12.dp)
            )
            Text(stringResource(R.string.audio_stage_guest_chairs), style = MaterialTheme.typography.labelLarge)
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // A chip is enabled only if its count does not exceed the stage's current
                // guestSeats. With guestSeats 5, chips 3 and 5 are enabled and 10 is disabled.
                listOf(3, 5, 10).forEach { count ->
                    FilterChip(
                        selected = guestSeats.intValue == count,
                        onClick = { guestSeats.intValue = count },
                        label = { Text(count.toString()) },
                        enabled = canEdit && stage.canManage && count <= stage.guestSeats,
                        leadingIcon = { Icon(Icons.Default.EventSeat, contentDescription = null) }
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The current drafts are sent as they stand, including an untouched clamped seat
                // count such as 4 that matches no chip.
                Button(
                    onClick = { onSave(title.value, phrase.value, guestSeats.intValue) },
                    modifier = Modifier.weight(1f),
                    enabled = canEdit && stage.canManage,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(stringResource(R.string.audio_stage_save))
                }
                Button(
                    onClick = { onLiveChange(!stage.live) },
                    modifier = Modifier.weight(1f),
                    enabled = canEdit && stage.canManage,
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Icon(
                        imageVector = if (stage.live) Icons.Default.Stop else Icons.Default.PlayArrow,
                        contentDescription = null
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(
                            if (stage.live) R.string.audio_stage_stop_live else R.string.audio_stage_start_live
                        )
                    )
                }
            }
            Text(
                stringResource(R.string.audio_stage_chairs),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // Blank occupants are skipped, so empty seats add nothing. Lowercasing the rest makes
            // the later comparison case-insensitive.
            val occupiedOccupants = stage.seats.mapNotNull { seat ->
                seat.occupant.takeIf { it.isNotBlank() }?.lowercase()
            }.toSet()
            // Participants with a JID who are not seated yet, one entry per JID
            val visibleInviteCandidates = inviteCandidates
                .filter { participant ->
                    val jid = participant.bareJid.orEmpty()
                    // A participant whose JID is null or blank is never offered. A JID matching a
                    // seated occupant in any letter case, such as "Alice@x" against "alice@x", is
                    // excluded.
                    jid.isNotBlank() && jid.lowercase() !in occupiedOccupants
                }
                .distinctBy { participant -> participant.bareJid.orEmpty().lowercase() }
            // Every seat row receives the same candidate list. Requesting a seat depends only on
            // the stage being live, not on edit rights, and approval passes the occupant exactly
            // as stored, without lowercasing.
            for (seat in stage.seats) {
                AudioStageSeatRow(
                    seat = seat,
                    canManage = canEdit && stage.canManage,
                    canRequest = stage.live,
                    inviteCandidates = visibleInviteCandidates,
                    onRequest = { onRequestSeat(seat.index) },
                    onApprove = { onApproveSeat(seat.index, seat.occupant) },
                    onInvite = { participant ->
                        onInviteSeat(
                            seat.index,
                            participant.bareJid.orEmpty(),
                            participant.nickname
                        )
                    },
                    onClear = { onClearSeat(seat.index) }
                )
            }
        }
    }
}
