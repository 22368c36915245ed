/*
 * Renders the open chat threads as a Compose tab, with a header that shows either a selection
 * toolbar or Select all and Clear all buttons, depending on whether any thread jid is selected.
 * The selection is a set of contact jids kept in one MutableState, shared by the regular rows and
 * by the room-invitation content; while the set is non-empty, a row tap toggles that row instead
 * of opening it. Each row's name, avatar and preview come from the thread, the view model's
 * contacts, joined rooms and room avatar URLs, and a missed-call check that replaces the name and
 * preview. Bulk delete and clear-all call the view model only after a confirmation dialog, and
 * sharing hands an exported text file to a share chooser. The helpers below toggle or clear
 * selection sets and draw the missed-call callback chip.
 */
package org.zentadex.talk24.ui.roster.tabs

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.roster.RosterViewModel
import org.zentadex.talk24.ui.roster.isMissedCallChipShowing
import org.zentadex.talk24.ui.roster.requestChatHistoryAroundMessage

/**
 * onChatClick receives the thread jid, whether it is a group chat, and a message id; 0 is passed
 * when no id is known.
 */
@Composable
fun OpenChatsTab(
    viewModel: RosterViewModel,
    chats: List<OpenChatThread>,
    pinnedJids: Set<String>,
    onChatClick: (String, Boolean, Long) -> Unit,
    onContactDetails: (String) -> Unit,
    onRoomProfile: (String, String) -> Unit,
    onStartVoiceCall: (String) -> Unit,
) {
    // The State objects themselves are kept, not just the values read through them, because they
    // are handed on to OpenChatItemContent for invitation rows.
    val contactsState = viewModel.contacts.collectAsStateWithLifecycle()
    val joinedRoomsState = viewModel.joinedRooms.collectAsStateWithLifecycle()
    val roomAvatarUrlsState = viewModel.roomAvatarUrls.collectAsStateWithLifecycle()
    val contacts by contactsState
    val joinedRooms by joinedRoomsState
    val roomAvatarUrls by roomAvatarUrlsState
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The selection holder is passed to OpenChatItemContent, and selectedJids reads and writes the
    // same holder, so changes made from either place are seen in both. An empty set means
    // selection mode is off.
    val selection = remember { mutableStateOf(emptySet<String>()) }
    var selectedJids by selection
    var showClearAllDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }
    // Keeps the order of chats and drops selected jids that are no longer in the list. For
    // example, a selection of {a, b} with chats [a, c] gives [a], so sharing and the delete dialog
    // act only on current threads.
    val selectedChats = remember(chats, selectedJids) {
        chats.filter { it.contactJid in selectedJids }
    }

    // Refresh the avatars of all group chats whenever the chat list changes.
    LaunchedEffect(chats) {
        // Only group chat jids are passed. Direct chats use the contact's avatar instead.
        viewModel.refreshRoomAvatars(chats.filter { it.isGroupChat }.map { it.contactJid })
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // With no chats there is no header at all, and the list shows only the empty-state text.
        if (chats.isNotEmpty()) {
            if (selectedJids.isNotEmpty()) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f),
                ) {
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight makes the count text fill the free width, which pushes the
                        // four icon buttons to the end of the row.
                        Text(
                            text = stringResource(R.string.chats_selected_count, selectedJids.size),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onPrimaryContainer,
                            modifier = Modifier.weight(1f),
                        )
                        // Replaces the selection with every thread jid, including those drawn as
                        // room invitations.
                        IconButton(onClick = { selectedJids = chats.map { it.contactJid }.toSet() }) {
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = stringResource(R.string.chats_select_all),
                            )
                        }
                        // Shares the selectedChats list as it was computed for this composition.
                        IconButton(onClick = { shareChats(scope, viewModel, context, selectedChats) }) {
                            Icon(
                                imageVector = Icons.Default.Share,
                                contentDescription = stringResource(R.string.chats_share_selected),
                            )
                        }
                        // Only opens the confirmation dialog; the delete call runs when the dialog
                        // is confirmed.
                        IconButton(onClick = { showDeleteDialog = true }) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = stringResource(R.string.chats_delete_selected),
                            )
                        }
                        // Emptying the set ends selection mode, so the plain header comes back on
                        // the next composition.
                        IconButton(onClick = { selectedJids = emptySet() }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = stringResource(R.string.chats_clear_selection),
                            )
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Selecting everything from the plain header starts selection mode directly.
                    TextButton(onClick = { selectedJids = chats.map { it.contactJid }.toSet() }) {
                        Text(stringResource(R.string.chats_select_all))
                    }
                    TextButton(onClick = { showClearAllDialog = true }) {
                        Text(stringResource(R.string.chats_clear_all))
                    }
                }
            }
        }
        // The weight gives the list all the height left under the header.
        LazyColumn(Modifier.weight(1f)) {
            if (chats.isEmpty()) {
                item {
                    Text(
                        text = stringResource(R.string.open_chats_empty),
                        modifier = Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                // Rows are keyed by contactJid, so each jid must appear only once in chats,
                // because Compose rejects duplicate keys in a lazy list.
                items(
                    count = chats.size,
                    key = { index -> chats[index].contactJid },
                ) { index ->
                    val chat = chats[index]
                    // A room invitation is drawn by the open-chat item content as its Accept/Decline card.
                    if (chat.lastMessageType == MessageType.ROOM_INVITATION) {
                        // OpenChatItemContent returns an item lambda that is called here with this
                        // item scope and index. The adapter turns a missing message id into 0, and
                        // the return skips the regular row.
                        OpenChatItemContent(
                            chats, { jid, isGroup, messageId -> onChatClick(jid, isGroup, messageId ?: 0L) }, scope, viewModel, context, selection,
                            pinnedJids, onContactDetails, onRoomProfile, onStartVoiceCall, contactsState, joinedRoomsState, roomAvatarUrlsState,
                        )(this, index)
                        return@items
                    }
                    val isSelected = chat.contactJid in selectedJids
                    val missedCallChipShowing = viewModel.isMissedCallChipShowing(chat)
                    // The missed-call check comes first, so a group chat with the chip showing
                    // still gets the missed-call header as its name. A direct chat uses the
                    // contact whose jid string equals the thread jid; otherwise a Contact is built
                    // from the thread's display name.
                    val contact = when {
                        missedCallChipShowing -> Contact(
                            name = localizedMissedVoiceCallHeader(
                                context,
                                chat.missedVoiceCallPeerForChip(),
                            ),
                            jid = chat.contactJid.toContactBareJid(),
                        )
                        chat.isGroupChat -> Contact(
                            name = chat.displayName,
                            jid = chat.contactJid.toContactBareJid(),
                        )
                        else -> contacts.find { it.jid.toString() == chat.contactJid }
                            ?: Contact(
                                name = chat.displayName,
                                jid = chat.contactJid.toContactBareJid(),
                            )
                    }
                    // The room avatar URL is used only while the room is in joinedRooms, so a
                    // cached URL for a room that is not joined gives null.
                    val roomAvatar = if (chat.isGroupChat) {
                        roomAvatarUrls[chat.contactJid].takeIf { chat.contactJid in joinedRooms }
                    } else {
                        // A thread carries no profile URL, so direct chats pass no override and
                        // show the contact's own avatar.
                        null
                    }
                    // A long press toggles this jid without checking selection mode, which is how
                    // selection mode starts. History does nothing when the thread has no latest
                    // message id; otherwise it sends the jid as the sender for a direct chat or as
                    // the room for a group chat. Clearing a single chat calls the view model at
                    // once, with no dialog.
                    OpenChatItem(
                        contact = contact,
                        chat = chat,
                        lastMessagePreviewOverride = if (missedCallChipShowing) {
                            // The missed-call preview replaces the last message only while the
                            // chip is showing; null keeps the thread's own preview.
                            missedCallChipPlainPreview(context)
                        } else {
                            null
                        },
                        avatarUrlOverride = roomAvatar,
                        isPinned = chat.contactJid in pinnedJids,
                        isSelected = isSelected,
                        selectionMode = selectedJids.isNotEmpty(),
                        onClick = {
                            if (selectedJids.isNotEmpty()) {
                                // Selection mode is checked first, so during selection a tap on a
                                // missed-call row toggles the row instead of starting a call.
                                toggleSelection(selectedJids, chat) { selectedJids = it }
                            } else if (missedCallChipShowing) {
                                // Calls the peer taken from the chip, not the thread jid.
                                onStartVoiceCall(chat.missedVoiceCallPeerForChip())
                            } else {
                                // Opens at the latest unread message if there is one, else at the
                                // latest message, else with 0.
                                onChatClick(
                                    chat.contactJid,
                                    chat.isGroupChat,
                                    chat.latestUnreadMessageId ?: chat.latestMessageId ?: 0L,
                                )
                            }
                        },
                        onLongClick = {
                            selectedJids = selectedJids.toggleSelection(chat.contactJid)
                        },
                        onHistoryClick = {
                            chat.latestMessageId?.let { messageId ->
                                viewModel.requestChatHistoryAroundMessage(
                                    centerMessageId = messageId,
                                    fromUserJid = if (chat.isGroupChat) null else chat.contactJid,
                                    roomJid = if (chat.isGroupChat) chat.contactJid else null,
                                )
                            }
                        },
                        onClearClick = { viewModel.deleteChat(chat.contactJid, chat.isGroupChat) },
                        onProfileClick = {
                            if (chat.isGroupChat) {
                                // Group rows open the room profile with its display name; direct
                                // rows open contact details.
                                onRoomProfile(chat.contactJid, chat.displayName)
                            } else {
                                onContactDetails(chat.contactJid)
                            }
                        },
                    )
                }
            }
        }
    }
    // On confirm, the selected chats are passed to the view model first, then the selection is
    // emptied and the dialog closed. The body count uses selectedChats, so jids that have left the
    // list are not counted.
    if (showDeleteDialog) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteChats(selectedChats)
                        selectedJids = emptySet()
                        showDeleteDialog = false
                    },
                ) {
                    Text(stringResource(R.string.chats_delete_selected))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_selected_chats_confirmation_title)) },
            text = { Text(stringResource(R.string.delete_selected_chats_confirmation_body, selectedChats.size)) },
        )
    }
    // Clear-all ignores the selection and asks the view model to clear every chat once confirmed.
    if (showClearAllDialog) {
        AlertDialog(
            onDismissRequest = { showClearAllDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.clearAllChats()
                        showClearAllDialog = false
                    },
                ) {
                    Text(stringResource(R.string.chats_clear_all))
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearAllDialog = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.clear_all_chats_confirmation_title)) },
            text = { Text(stringResource(R.string.clear_all_chats_confirmation_body)) },
        )
    }
}

/**
 * Returns a new set rather than changing this one, so assigning it to state always stores a new
 * value. For example, {a, b} toggled with b gives {a}, and toggled with c gives {a, b, c}.
 */
private fun Set<String>.toggleSelection(jid: String): Set<String> =
    if (jid in this) this - jid else this + jid

/**
 * The result is written through the update callback, so the caller keeps ownership of where the
 * selection is stored.
 */
internal fun toggleSelection(current: Set<String>, chat: OpenChatThread, update: (Set<String>) -> Unit) {
    update(current.toggleSelection(chat.contactJid))
}

/** The same toggle on a selection held in a MutableState, as the row action classes keep it. */
internal fun toggleSelection(selectedIds: MutableState<Set<String>>, chat: OpenChatThread) {
    // Reads the current value, then writes the toggled set back into the same holder.
    toggleSelection(selectedIds.value, chat) { selectedIds.value = it }
}

/** Empties a selection held in a MutableState, which ends selection mode. */
internal fun clearSelection(selectedIds: MutableState<Set<String>>) {
    // Assigning a new empty set is what the selection-mode checks above react to.
    selectedIds.value = emptySet()
}

/**
 * Exports the given chats in a coroutine on the given scope and offers the resulting file through
 * the system share sheet.
 */
internal fun shareChats(
    scope: CoroutineScope,
    model: RosterViewModel,
    context: Context,
    chats: List<OpenChatThread>,
) {
    // With nothing selected it returns before launching, so no empty export is made.
    if (chats.isEmpty()) return
    scope.launch {
        // Any exception thrown by the export is caught here and ends in the failure toast instead
        // of the share sheet.
        runCatching {
            model.exportChatsToTextFile(chats)
        }.onSuccess { file ->
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.chat_export_subject))
                // Without this flag the receiving app could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser lets the user pick the receiving app each time, under the export share
            // title.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.chat_export_share_title)))
        }.onFailure {
            Toast.makeText(context, context.getString(R.string.chat_export_failed), Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Draws a tonal button in the error-container colours, with a missed-call icon and text built from
 * the peer jid.
 */
@Composable
internal fun MissedCallBackChip(
    peerJid: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The icon has no content description because the text next to it already states the
        // action.
        Icon(
            imageVector = Icons.Default.CallMissed,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(Modifier.width(6.dp))
        // The peer jid is inserted into the callback string resource as its format argument.
        Text(
            text = stringResource(R.string.open_chat_missed_call_back, peerJid),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}
