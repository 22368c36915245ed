/*
 * Shows a room's audit events from RoomAuditViewModel. The screen collects the view model's state
 * flow with lifecycle awareness, binds the search field to the view model's query, and picks one
 * of four bodies from that state. Refresh taps and query edits go straight to the view model, so
 * the screen itself holds no state. Each event becomes a card whose label comes from a fixed table
 * of known event names.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.R

/**
 * The room's audit log from talk24-room-audit/list: a search field, then one card per event.
 * A refused or failed fetch shows the view model's error in place of the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomAuditScreen(
    viewModel: RoomAuditViewModel,
    onBack: () -> Unit,
) {
    // Collection pauses while the lifecycle is below started, so a backgrounded screen stops
    // receiving state updates.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsRoomAuditScreen.auditLogTitleLambda,
                navigationIcon = {
                    IconButton(onClick = onBack, content = ComposableSingletonsRoomAuditScreen.backIconLambda)
                },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }, content = ComposableSingletonsRoomAuditScreen.retryIconLambda)
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The field's value is read from viewModel.query rather than from state, and every
            // keystroke is passed to updateQuery.
            OutlinedTextField(
                value = viewModel.query,
                onValueChange = viewModel::updateQuery,
                label = ComposableSingletonsRoomAuditScreen.searchLabelLambda,
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            )
            // weight(1f) gives the body all the height left under the search field, and the centre
            // alignment places the spinner and messages in the middle.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when {
                    // The spinner shows only while loading with nothing to show yet; a refresh
                    // while events are already loaded keeps the list on screen.
                    state.isLoading && state.events.isEmpty() -> CircularProgressIndicator()
                    // An error takes precedence over both an empty list and loaded events: the
                    // localized heading is followed, on a new line, by the error text itself.
                    state.error != null -> Text(
                        stringResource(R.string.room_audit_unavailable) + "\n" + state.error,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(24.dp),
                    )
                    // With no events, this branch is reached only after loading has ended without
                    // an error, so an empty result says so instead of leaving a blank area.
                    state.events.isEmpty() -> Text(stringResource(R.string.room_audit_empty))
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The items have no key, so rows are matched by position when the list
                        // changes.
                        items(state.events) { event -> RoomAuditEventCard(event) }
                    }
                }
            }
        }
    }
}

/**
 * One event as a card: a label first, then only the fields that hold a value.
 */
@Composable
private fun RoomAuditEventCard(event: RoomAuditEvent) {
    // Known event names map to localized labels; any other name is shown exactly as it arrives, so
    // unfamiliar events still appear.
    val label = when (event.event) {
        "affiliation_changed" -> stringResource(R.string.room_audit_event_affiliation_changed)
        "role_changed" -> stringResource(R.string.room_audit_event_role_changed)
        "participant_kicked" -> stringResource(R.string.room_audit_event_participant_kicked)
        "room_created" -> stringResource(R.string.room_audit_event_room_created)
        "room_destroyed" -> stringResource(R.string.room_audit_event_room_destroyed)
        "enabled" -> stringResource(R.string.room_audit_event_enabled)
        else -> event.event
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(label, fontWeight = FontWeight.Bold)
            // A zero or negative timestamp counts as absent and prints no date line.
            if (event.createdAt > 0) {
                // Seconds or milliseconds since the epoch, whichever the value's size says.
                val millis = if (event.createdAt < 100_000_000_000L) event.createdAt * 1000 else event.createdAt
                // The date is formatted with the default locale's date-time style in the device's
                // time zone.
                Text(DateFormat.getDateTimeInstance().format(Date(millis)), style = MaterialTheme.typography.labelSmall)
            }
            if (event.actor.isNotBlank()) Text("${stringResource(R.string.room_audit_actor_label)}: ${event.actor}")
            if (event.target.isNotBlank()) Text("${stringResource(R.string.room_audit_target_label)}: ${event.target}")
            // The change line appears when either side has a value, so a blank side prints as
            // nothing next to the arrow, as in " → admin".
            if (event.beforeValue.isNotBlank() || event.afterValue.isNotBlank()) {
                Text("${stringResource(R.string.room_audit_change_label)}: ${event.beforeValue} → ${event.afterValue}")
            }
            if (event.reason.isNotBlank()) Text("${stringResource(R.string.room_audit_reason_label)}: ${event.reason}")
        }
    }
}
