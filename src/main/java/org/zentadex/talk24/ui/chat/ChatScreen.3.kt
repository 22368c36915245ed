package org.zentadex.talk24.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.chat.effects.ChatScrollControllerState
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.chat.shell.ChatScaffoldBottomBar
import org.zentadex.talk24.util.toUsername

/** Marks the chat as active. */
private fun activateChat(model: ChatViewModel) = model.setChatActive(true)

/** Updates search query and resets active match position. */
private fun onSearchQueryChanged(
    searchQuery: MutableState<String>,
    matchIndex: MutableIntState,
    text: String
) { searchQuery.value = text; matchIndex.intValue = 0 }

/** Jumps search focus to previous or next matching message. */
private fun jumpToMatch(
    list: List<MessageUiModel>, scope: CoroutineScope, matchIndex: MutableIntState,
    listState: LazyListState, i: Int
) {
    // Adding list.size keeps the sum non-negative before the modulo, so stepping back from the
    // first match wraps to the last: size 5, index 0, i = -1 gives (0 - 1 + 5) % 5 = 4. This holds
    // for steps from -size upward, and the list must not be empty because its size is the divisor.
    matchIndex.intValue = (matchIndex.intValue + i + list.size) % list.size
    // The index is updated first so the launched scroll reads the new position. Scrolling
    // suspends, so it runs in the given scope rather than blocking the caller.
    scope.launch { scrollToMatch(listState, list, matchIndex) }
}

/** Clears current in-chat search state. */
private fun clearSearch(searchActive: MutableState<Boolean>, searchQuery: MutableState<String>) {
    searchActive.value = false
    searchQuery.value = ""
}

/** Exits selection mode and clears selected message IDs. */
private fun clearSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<Long>>) {
    selectionMode.value = false
    selectedIds.value = emptySet()
}

/** Opens the in-chat search. */
private fun openSearch(searchActive: MutableState<Boolean>) { searchActive.value = true }

/** Copies selected messages and cleans up selection UI state. */
private fun copySelectedMessages(
    context: Context,
    messagesState: State<List<MessageUiModel>>,
    selectedState: MutableState<Set<Long>>,
    selectionState: MutableState<Boolean>
) {
    // Output follows the order of the message list, not the order of selection. Selected IDs with
    // no matching message add nothing.
    val text = messagesState.value.filter { it.message.id in selectedState.value }
        .joinToString("\n\n") { messageLine(it) }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Messages", text))
    // The text was already built from the selection above, so clearing it here does not change
    // what was copied.
    selectionState.value = false; selectedState.value = emptySet()
    Toast.makeText(context, context.getString(org.zentadex.talk24.R.string.messages_copied_toast), Toast.LENGTH_SHORT).show()
}

/** Formats one message entry for clipboard copy output. */
private fun messageLine(it: MessageUiModel) =
    "${it.message.senderNickname ?: it.message.contactJid.toUsername()}: ${it.message.body}"

/** Opens the side drawer. */
private fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) = scope.launch { drawerState.open() }

/** Navigates to the room occupants screen for the current room. */
private fun openOccupants(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-occupants/${Uri.encode(model.contactJid)}")

/** Leaves the current MUC room, then runs the given callback. */
private fun leaveRoomAndClose(model: ChatViewModel, onDone: () -> Unit) { model.leaveRoom(); onDone() }

/** Closes a private MUC chat, then runs the given callback. */
private fun closePrivateChat(model: ChatViewModel, onDone: () -> Unit) { model.closeMucPrivateChat(); onDone() }

/** Opens the delete dialog. */
private fun showDeleteDialog(state: MutableState<Boolean>) { state.value = true }

/** Opens the emoji picker. */
private fun openEmojiPicker(state: MutableState<Boolean>) { state.value = true }

/** Opens the room profile for rooms, otherwise passes the contact JID to the callback. */
private fun openProfileOrCallback(
    isRoom: Boolean, controller: NavController, model: ChatViewModel,
    onContact: (String) -> Unit, titleState: State<String>
) {
    if (isRoom) {
        // The title is encoded as a query value so characters such as '&', '?' or '/' in a room
        // name cannot break the route.
        val title = Uri.encode(titleState.value)
        // The JID is encoded separately as a path segment, so the two values stay apart.
        controller.navigate("room-profile/${Uri.encode(model.contactJid)}?title=$title")
    } else onContact(model.contactJid)
}

/** Toggles pin state for the currently open chat. */
private fun togglePin(model: ChatViewModel) = model.toggleChatPin()

/** Opens room configuration screen. */
private fun openRoomConfig(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-config/${Uri.encode(model.contactJid)}")

/** Opens room audit screen. */
private fun openRoomAudit(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-audit/${Uri.encode(model.contactJid)}")

/** Opens room entertainment screen. */
private fun openRoomEntertainment(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-entertainment/${Uri.encode(model.contactJid)}")

/** Blocks the current contact. */
private fun blockContact(model: ChatViewModel) = model.blockUser(model.contactJid)

/** Unblocks the current contact. */
private fun unblockContact(model: ChatViewModel) = model.unblockUser(model.contactJid)

/** Builds reactive scaffold slot content for the bottom bar composable. */
@Composable private fun ChatBottomBarContent(
    model: ChatViewModel,
    isRoom: Boolean,
    isOnline: Boolean,
    settings: AppSettings,
    scrollState: ChatScrollControllerState,
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    messagesSource: State<List<MessageUiModel>>,
    connectionSource: State<XmppManager.ConnectionState>,
    recordingSource: State<Boolean>,
    sendEnabledSource: State<Boolean>,
    blockedSource: MutableState<Boolean>,
    pinnedSource: State<Boolean>,
    attachmentSource: MutableState<Boolean>
) {
    val connection = readConnectionState(connectionSource)
    val recording = readRecording(recordingSource)
    val sendEnabled = readSendEnabled(sendEnabledSource)
    val blocked = readBlocked(blockedSource)
    val gifEnabled = settings.enableGifLibrary
    val pinned = readPinned(pinnedSource)
    val newMessagesCount = scrollState.newMessagesCount
    // With no keys, this lambda is created once and kept across recompositions, so the bottom bar
    // gets a stable callback.
    val openAttach = remember { { setShowAttachmentSheet(attachmentSource, true) } }
    val pickFile = remember(launcher) { { value: String -> launcher.launch(value) } }
    val onPrimaryClick = remember(onPrimary) { { onPrimary() } }
    val onSecondaryClick = remember(onSecondary) { { onSecondary() } }
    // Keyed on every captured value, so the lambda is rebuilt only when one of them changes and
    // never scrolls a stale list or state.
    val onScrollToLatest = remember(scope, listState, messagesSource, scrollState) {
        { scope.launch { scrollOnNewMessages(listState, scrollState, messagesSource) }; Unit }
    }
    ChatScaffoldBottomBar(
        model, connection, isRoom, recording, isOnline, sendEnabled, blocked, gifEnabled,
        pinned, newMessagesCount, openAttach, pickFile,
        onPrimaryClick, onSecondaryClick, onScrollToLatest
    )
}
