/*
 * Shows the user's call history and lets them open a chat, delete entries, clear the log or start
 * a new voice call. CallLogScreen collects the call log and contact lists from RosterViewModel. It
 * matches each log entry to a contact by bare, lower-cased JID and hands both to CallLogRow.
 * CallLogRow turns the message body into a status, direction and duration and picks the colour,
 * label and icon from them. Two flags local to the screen control the contact picker sheet and the
 * clear-all confirmation dialog, which are drawn outside the Scaffold.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.DateFormat
import java.util.Date
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.ui.components.PresenceIndicator
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.util.toUsername

/**
 * Deleting and clearing go straight to the view model, while navigation and call start go out
 * through the callbacks, so the caller decides what opening a chat or starting a call means.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallLogScreen(
    viewModel: RosterViewModel,
    onBack: () -> Unit,
    onOpenChat: (String) -> Unit,
    onStartVoiceCall: (String) -> Unit,
) {
    // Both flows are collected only while the lifecycle is at least STARTED, and every new list
    // recomposes the screen.
    val callLog by viewModel.callLog.collectAsStateWithLifecycle()
    val contacts by viewModel.contacts.collectAsStateWithLifecycle()
    // Contacts keyed by bare JID (resource stripped, lower-cased)
    val contactsByJid = remember(contacts) {
        contacts.associateBy { it.jid.toString().substringBefore("/").lowercase() }
    }
    // Both flags use plain remember, so an open sheet or dialog is closed again if the activity is
    // recreated.
    var showContactSheet by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.call_log_title)) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, stringResource(R.string.back)) } },
                actions = {
                    if (callLog.isNotEmpty()) {
                        // The clear-all action appears only when there is something to clear. It
                        // only opens the confirmation dialog and deletes nothing itself.
                        IconButton(onClick = { showClearDialog = true }) {
                            Icon(Icons.Default.DeleteSweep, stringResource(R.string.call_log_clear))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showContactSheet = true }) {
                // Opens the contact picker sheet rather than calling anyone directly.
                Icon(Icons.Default.AddIcCall, stringResource(R.string.call_log_new))
            }
        },
    ) { padding ->
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.18f), MaterialTheme.colorScheme.surface)))
                .padding(padding),
        ) {
            // When the log is empty, a centred placeholder replaces the list.
            if (callLog.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Call, null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(54.dp))
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.call_log_empty), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keying rows by message id keeps row state tied to the right entry when
                    // others are deleted. Ids must be unique, because LazyColumn rejects duplicate
                    // keys.
                    items(callLog, key = { it.id }) { msg ->
                        val rowContact = contactsByJid[msg.contactJid.substringBefore("/").lowercase()]
                        // The lookup uses the same normalisation as contactsByJid, so a call from
                        // "bob@host/tablet" still finds contact "Bob@host". A null contact makes
                        // the row fall back to the username and hide presence. Opening the chat
                        // passes the unnormalised JID, resource included.
                        CallLogRow(
                            message = msg,
                            contact = rowContact,
                            onClick = { onOpenChat(msg.contactJid) },
                            onTrailingClick = { viewModel.deleteCallLogEntry(msg.id) },
                        )
                    }
                }
            }
        }
    }

    // The sheet lists every contact, not only those that appear in the log.
    if (showContactSheet) {
        ModalBottomSheet(onDismissRequest = { showContactSheet = false }) {
            Text(stringResource(R.string.call_log_choose_contact), modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp), fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleLarge)
            if (contacts.isEmpty()) {
                Text(stringResource(R.string.call_log_no_contacts), modifier = Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 24.dp)) {
                    // Rows are keyed by the full JID string, so two contacts with the same JID
                    // would break the list.
                    items(contacts, key = { it.jid.toString() }) { contact ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The sheet is closed before the call callback runs, so it
                                    // does not stay open behind the call screen.
                                    showContactSheet = false
                                    onStartVoiceCall(contact.jid.toString())
                                }
                                .padding(horizontal = 20.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null or blank contact name falls back to the username derived from
                            // the JID.
                            Text(
                                contact.name?.takeIf { it.isNotBlank() } ?: toUsername(contact.jid.toString()),
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            Icon(Icons.Default.Call, null)
                        }
                    }
                }
            }
        }
    }

    // The log is cleared only through the confirm button. Dismissing the dialog or pressing cancel
    // just hides it.
    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            confirmButton = { TextButton(onClick = { viewModel.clearCallLog(); showClearDialog = false }) { Text(stringResource(R.string.clear)) } },
            dismissButton = { TextButton(onClick = { showClearDialog = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.call_log_clear_title)) },
            text = { Text(stringResource(R.string.call_log_clear_message)) },
        )
    }
}

@Composable
internal fun CallLogRow(
    message: ChatMessage,
    contact: Contact?,
    onClick: () -> Unit,
    onTrailingClick: () -> Unit,
) {
    // Parsing reruns only when the body text changes, not on every recomposition.
    val event = remember(message.body) { parseCallEventSummary(message.body) }
    // Only "ended" counts as finished. Any direction other than "outgoing", including an unknown
    // one, is treated as incoming below.
    val finished = event.status == "ended"
    val outgoing = event.direction == "outgoing"
    // An incoming "no_answer" is treated the same as "missed", because the user did not pick up.
    val missedIncoming = !outgoing && (event.status == "missed" || event.status == "no_answer")
    // Anything that did not connect: missed/unanswered incoming, declined, unanswered outgoing
    val missed = missedIncoming || event.status == "declined" || (outgoing && event.status == "no_answer")
    // The checks run in order, so finished calls are green and failed calls are red. Any other
    // status, such as one still in progress or unrecognised, falls through to blue.
    val color = when {
        finished -> Color(0xFF22A06B)
        missed -> Color(0xFFD64545)
        else -> Color(0xFF3B82F6)
    }
    // Order matters here. An incoming "no_answer" matches missedIncoming first and reads as
    // missed. Only an outgoing "no_answer" reaches the no-answer label. A "declined" call in
    // either direction reaches the missed label through missed.
    val label = when {
        missedIncoming -> stringResource(R.string.call_event_missed)
        event.status == "no_answer" -> stringResource(R.string.call_event_no_answer)
        missed -> stringResource(R.string.call_event_missed)
        outgoing -> stringResource(R.string.call_event_outgoing_finished)
        else -> stringResource(R.string.call_event_incoming_finished)
    }
    // Outgoing "no_answer" and declined calls use the missed icon even though their label may
    // differ. Only calls that are not missed show a direction arrow.
    val icon = when {
        missed -> Icons.Default.CallMissed
        outgoing -> Icons.Default.CallMade
        else -> Icons.Default.CallReceived
    }
    // The whole card is clickable and runs onClick, which the screen wires to open the chat.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(18.dp),
        tonalElevation = 2.dp,
        shadowElevation = 1.dp,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            Modifier
                .background(Brush.horizontalGradient(listOf(color.copy(alpha = 0.11f), MaterialTheme.colorScheme.surface.copy(alpha = 0.94f))))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon circle and the row gradient both use the status colour, so a row's colour
            // matches its outcome.
            Surface(shape = CircleShape, color = color.copy(alpha = 0.18f), modifier = Modifier.size(40.dp)) {
                Icon(icon, null, tint = color, modifier = Modifier.padding(10.dp))
            }
            Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                // The name falls back to the username of the message's contactJid when no contact
                // matched or its name is blank.
                Text(
                    contact?.name?.takeIf { it.isNotBlank() } ?: toUsername(message.contactJid),
                    fontWeight = FontWeight.ExtraBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                // The duration line appears only for a positive value, so zero-length or
                // unconnected calls show no duration.
                if (event.durationSeconds > 0) {
                    Text(
                        stringResource(R.string.call_event_duration, formatCallDuration(event.durationSeconds)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Presence is shown only for entries matched to a known contact.
            if (contact != null) {
                PresenceIndicator(contact.presenceType, contact.presenceMode, Modifier, 10.dp, false)
                Spacer(Modifier.size(8.dp))
            }
            // The timestamp is read as epoch milliseconds and shown as a short, locale-formatted
            // time with no date. Entries from different days therefore show only their time of
            // day.
            Text(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(message.timestamp)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // This button has its own click handler, separate from the card's click. It runs
            // onTrailingClick, which the screen wires to delete this single entry by id.
            IconButton(
                onClick = onTrailingClick,
                modifier = Modifier.size(36.dp),
                colors = IconButtonDefaults.iconButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
            ) {
                Icon(Icons.Default.Delete, stringResource(R.string.delete))
            }
        }
    }
}
