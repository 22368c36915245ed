package org.zentadex.talk24.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import org.jivesoftware.smackx.chatstates.ChatState
import org.zentadex.talk24.R
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.audio.AudioStageSessionManager
import org.zentadex.talk24.ui.chat.effects.ChatScrollControllerState
import org.zentadex.talk24.ui.chat.shell.ChatScaffoldTopBar
import org.zentadex.talk24.ui.chat.shell.directChatSubtitle

/**
 * Scaffold of the chat screen: the top bar, the bottom bar and the message content.
 */
@Composable
internal fun chatScreenLambda254(
    isConnected: Boolean,
    messages: List<ChatMessage>,
    isMucRoom: Boolean,
    model: ChatViewModel,
    settings: AppSettings,
    scope: CoroutineScope,
    listState: LazyListState,
    onTopBarAction: () -> Unit,
    screenState: State<*>,
    context: Context,
    drawerState: DrawerState,
    navController: NavController,
    onMessageAction: Function1<*, Unit>,
    roomSubjectState: State<String>,
    onOpenInfo: Function1<*, Unit>,
    onTopBarExtraAction: () -> Unit,
    onTopBarEndAction: () -> Unit,
    onMessageEvent: Function2<*, *, Unit>,
    connectionState: State<XmppManager.ConnectionState>,
    onlineState: State<Boolean>,
    isSearchingState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    searchMatchIndexState: MutableIntState,
    menuExpandedState: MutableState<Boolean>,
    contactState: State<Contact?>,
    subtitleExtraState: State<*>,
    chatState: State<ChatState?>,
    markedJidsState: State<Set<String>>,
    roomDirectoryState: State<RoomDirectory?>,
    roomFlagState: State<Boolean>,
    topBarFlagState: State<Boolean>,
    avatarState: State<ByteArray?>,
    openThreadsState: State<List<OpenChatThread>>,
    sharedMutableState: MutableState<*>,
    sheetState: MutableState<*>,
    dialogState: MutableState<*>,
    scrollController: ChatScrollControllerState,
    attachmentLauncher: ManagedActivityResultLauncher<*, *>,
    onBottomBarAction: () -> Unit,
    onBottomBarSecondAction: () -> Unit,
    bottomBarState1: State<*>,
    bottomBarMutableState1: MutableState<*>,
    bottomBarState2: State<*>,
    bottomBarMutableState2: MutableState<*>,
    onContentAction: Function1<*, Unit>,
    selectedMessage: ChatMessage?,
    contentText: String?,
    contentSecondText: String?,
    contentMutableState1: MutableState<*>,
    contentMutableState2: MutableState<*>,
    contentMutableState3: MutableState<*>,
    contentMutableState4: MutableState<*>,
    onContentDismiss: () -> Unit,
    audioManager: AudioStageSessionManager,
    contentState1: State<*>,
    contentMutableState5: MutableState<*>,
    contentMutableState6: MutableState<*>,
    contentMutableState7: MutableState<*>,
    contentMutableState8: MutableState<*>,
    contentFlag: Boolean,
    contentLabel: String?,
    contentMutableState9: MutableState<*>,
    contentState2: State<*>,
    contentState3: State<*>,
    contentState4: State<*>,
    contentState5: State<*>,
    contentState6: State<*>,
    contentState7: State<*>,
    contentState8: State<*>,
    contentState9: State<*>,
    contentState10: State<*>,
    contentState11: State<*>,
    contentState12: State<*>,
    contentState13: State<*>
) {
    // The content lambda receives the padding that the Scaffold reserves for the top and bottom
    // bars. It must pass that padding on, or the messages would be drawn underneath the bars.
    Scaffold(
        topBar = {
            chatScreenLambda206(
                isConnected, messages, isMucRoom, model, settings, scope, listState, onTopBarAction,
                screenState, context, drawerState, navController, onMessageAction, roomSubjectState,
                onOpenInfo, onTopBarExtraAction, onTopBarEndAction, onMessageEvent, connectionState,
                onlineState, isSearchingState, searchQueryState, searchMatchIndexState, menuExpandedState,
                contactState, subtitleExtraState, chatState, markedJidsState, roomDirectoryState,
                roomFlagState, topBarFlagState, avatarState, openThreadsState, sharedMutableState,
                sheetState, dialogState
            )
        },
        bottomBar = {
            chatScreenLambda217(
                model, isMucRoom, isConnected, settings, scrollController, attachmentLauncher,
                onBottomBarAction, onBottomBarSecondAction, scope, listState, screenState, connectionState,
                bottomBarState1, onlineState, bottomBarMutableState1, bottomBarState2, bottomBarMutableState2
            )
        }
    ) { padding ->
        chatScreenLambda253(
            listState, isConnected, model, onMessageEvent, onMessageAction, onContentAction, screenState,
            context, scope, roomDirectoryState, selectedMessage, navController, contentText, contentSecondText,
            contentMutableState1, contentMutableState2, contentMutableState3, contentMutableState4,
            onContentDismiss, audioManager, contentState1, sharedMutableState, menuExpandedState,
            contentMutableState5, contentMutableState6, contentMutableState7, contentMutableState8,
            contentFlag, contentLabel, contentMutableState9, contentState2, contentState3, contentState4,
            contentState5, contentState6, contentState7, contentState8, contentState9, contentState10,
            contentState11, contentState12, contentState13, padding
        )
    }
}

/**
 * Top bar of the chat screen together with the remembered callbacks it uses.
 */
@Composable
internal fun chatScreenLambda206(
    isConnected: Boolean,
    messages: List<ChatMessage>,
    isMucRoom: Boolean,
    model: ChatViewModel,
    settings: AppSettings,
    scope: CoroutineScope,
    listState: LazyListState,
    onTopBarAction: () -> Unit,
    screenState: State<*>,
    context: Context,
    drawerState: DrawerState,
    navController: NavController,
    onMessageAction: Function1<*, Unit>,
    roomSubjectState: State<String>,
    onOpenInfo: Function1<*, Unit>,
    onTopBarExtraAction: () -> Unit,
    onTopBarEndAction: () -> Unit,
    onMessageEvent: Function2<*, *, Unit>,
    connectionState: State<XmppManager.ConnectionState>,
    onlineState: State<Boolean>,
    isSearchingState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    searchMatchIndexState: MutableIntState,
    menuExpandedState: MutableState<Boolean>,
    contactState: State<Contact?>,
    subtitleExtraState: State<*>,
    chatState: State<ChatState?>,
    markedJidsState: State<Set<String>>,
    roomDirectoryState: State<RoomDirectory?>,
    roomFlagState: State<Boolean>,
    topBarFlagState: State<Boolean>,
    avatarState: State<ByteArray?>,
    openThreadsState: State<List<OpenChatThread>>,
    sharedMutableState: MutableState<*>,
    sheetState: MutableState<*>,
    dialogState: MutableState<*>
) {
    val connection = chatScreenLambda3(connectionState)
    val isOnline = chatScreenLambda4(onlineState)
    val isSearching = chatScreenLambda51(isSearchingState)
    val searchQuery = chatScreenLambda54(searchQueryState)
    // An empty message list gives a count of 0.
    val messageCount = messages.size
    val searchMatchIndex = chatScreenLambda59(searchMatchIndexState)
    val menuExpanded = chatScreenLambda78(menuExpandedState)
    val roomSubject = chatScreenLambda22(roomSubjectState)
    // Rooms show a fixed string resource as their subtitle. Direct chats derive it from the
    // connection flag, whether this is a room-private chat, and the contact's presence.
    val subtitle = if (isMucRoom) {
        stringResource(R.string.online_status)
    } else {
        val mucPrivateChat = model.isMucPrivateChat
        // The contact may be null. In that case presenceType, and the presenceMode read below, are
        // both passed as null.
        val presenceType = chatScreenLambda23(contactState)?.presenceType
        directChatSubtitle(
            isConnected,
            mucPrivateChat,
            presenceType,
            chatScreenLambda23(contactState)?.presenceMode,
            chatScreenLambda24(subtitleExtraState)
        )
    }
    val currentChatState = chatScreenLambda2(chatState)
    val markedJids = chatScreenLambda27(markedJidsState)
    // String.lowercase() is locale-invariant in Kotlin. The membership test therefore finds the
    // contact only if markedJids stores lowercased JIDs. For example, "Alice@host" is checked as
    // "alice@host".
    val isMarked = markedJids.contains(model.contactJid.lowercase())
    val directory = chatScreenLambda5(roomDirectoryState)
    val roomFlag = chatScreenLambda6(roomFlagState)
    // This is the same value as the one read inside the direct-chat branch above. It is read again
    // here because that one is scoped to the else branch.
    val mucPrivateChat = model.isMucPrivateChat
    val topBarFlag = chatScreenLambda28(topBarFlagState)
    val contactJid = model.contactJid
    val avatar = chatScreenLambda29(avatarState)
    val showQuickSwitcher = settings.showQuickSwitcher
    val openThreads = chatScreenLambda26(openThreadsState)
    // markedJidsState is read again because the top bar needs the whole set, not just the isMarked
    // result for this contact.
    val markedJidSet = chatScreenLambda27(markedJidsState)
    val onAction1 = remember(model) { { chatScreenLambda164(model) } }
    // The remember blocks with no keys capture the state holders from the first composition only.
    // Callers must keep passing the same searchQueryState, searchMatchIndexState,
    // isSearchingState, menuExpandedState, sharedMutableState, sheetState and dialogState
    // instances, or these callbacks will write to stale holders.
    val onSearchQueryChange = remember {
        { query: String -> chatScreenLambda166(searchQueryState, searchMatchIndexState, query) }
    }
    // This is keyed on messages so a selected match index is resolved against the current list.
    // Without the key, an index could point into an older, shorter list after new messages arrive.
    val onSearchMatchSelect = remember(messages, scope, listState) {
        { index: Int -> chatScreenLambda168(messages, scope, searchMatchIndexState, listState, index) }
    }
    val onAction2 = remember { { chatScreenLambda170(isSearchingState, searchQueryState) } }
    val onAction3 = remember { { chatScreenLambda172(menuExpandedState, sharedMutableState) } }
    val onAction4 = remember { { chatScreenLambda174(isSearchingState) } }
    // Only screenState and context are keys here. sharedMutableState and menuExpandedState are
    // captured once, so they follow the same same-instance rule as the unkeyed callbacks.
    val onAction5 = remember(screenState, context) {
        { chatScreenLambda178(context, screenState, sharedMutableState, menuExpandedState) }
    }
    val onOpenDrawer = remember(scope, drawerState) { { chatScreenLambda180(scope, drawerState) } }
    val onAction6 = remember(navController, model) { { chatScreenLambda182(navController, model) } }
    // onTopBarAction is a key because the callback forwards to it. A new lambda from the caller
    // would otherwise be ignored.
    val onAction7 = remember(model, onTopBarAction) { { chatScreenLambda184(model, onTopBarAction) } }
    val onAction8 = remember(model, onTopBarAction) { { chatScreenLambda186(model, onTopBarAction) } }
    val onAction9 = remember { { chatScreenLambda188(sheetState) } }
    val onAction10 = remember { { chatScreenLambda190(dialogState) } }
    // isConnected is a plain Boolean captured by value, so it is a key. Without it, the callback
    // would keep acting on the connection flag from the composition in which it was first created.
    val onAction11 = remember(isConnected, navController, model, roomSubjectState, onOpenInfo) {
        { chatScreenLambda192(isConnected, navController, model, onOpenInfo, roomSubjectState) }
    }
    val onAction12 = remember(model) { { chatScreenLambda194(model) } }
    val onAction13 = remember(navController, model) { { chatScreenLambda196(navController, model) } }
    val onAction14 = remember(navController, model) { { chatScreenLambda198(navController, model) } }
    val onAction15 = remember(navController, model) { { chatScreenLambda200(navController, model) } }
    val onAction16 = remember(model) { { chatScreenLambda202(model) } }
    val onAction17 = remember(model) { { chatScreenLambda204(model) } }
    // Every argument is positional, and many neighbours share a type, such as the run of `() ->
    // Unit` callbacks. A swapped pair would still compile but would wire the wrong action to a
    // control, so this order must match ChatScaffoldTopBar's parameter list exactly.
    ChatScaffoldTopBar(
        connection, isConnected, isOnline, isSearching, searchQuery, messageCount, searchMatchIndex,
        menuExpanded, roomSubject, subtitle, currentChatState, isMarked, directory, roomFlag, mucPrivateChat,
        isMucRoom, topBarFlag, contactJid, avatar, showQuickSwitcher, openThreads, markedJidSet, onAction1,
        onSearchQueryChange, onSearchMatchSelect, onAction2, onAction3, onTopBarAction, onAction4, onAction5,
        onOpenDrawer, onAction6, onMessageAction, onAction7, onAction8, onAction9, onAction10, onAction11,
        onAction12, onTopBarExtraAction, onAction13, onAction14, onAction15, onAction16, onAction17,
        onTopBarEndAction, onMessageEvent
    )
}
