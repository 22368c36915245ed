/*
 * Builds the chat screen by splitting one large set of state holders, callbacks and collaborators
 * across the three slots of a Material 3 Scaffold. ChatScreenScaffold gives one subset to
 * ChatScreenTopBar, another to ChatBottomBarContent, and the rest plus the scaffold's inner
 * padding to ChatScreenScaffoldContent, which renames them for ChatScreenBody. ChatScreenTopBar
 * reads each State into a plain value, wraps the screen actions in remembered lambdas, and passes
 * both to ChatScaffoldTopBar. Several MutableState objects, such as selectionModeState and
 * selectedIdsState, are handed to more than one slot, so a write made through one slot recomposes
 * readers in the others.
 */
package org.zentadex.talk24.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.PaddingValues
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
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.ui.audio.AudioStageSessionManager
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.chat.effects.ChatScrollControllerState
import org.zentadex.talk24.ui.chat.shell.ChatScaffoldTopBar
import org.zentadex.talk24.ui.chat.shell.directChatSubtitle

/**
 * Scaffold of the chat screen: the top bar, the bottom bar and the message content.
 */
@Composable
internal fun ChatScreenScaffold(
    showConnectionError: Boolean,
    searchHits: List<Int>,
    isGroupChat: Boolean,
    model: ChatViewModel,
    settings: AppSettings,
    scope: CoroutineScope,
    listState: LazyListState,
    onBack: () -> Unit,
    messagesState: State<List<MessageUiModel>>,
    context: Context,
    drawerState: DrawerState,
    navController: NavController,
    onOpenAdminCommands: (String) -> Unit,
    titleState: State<String>,
    onOpenInfo: (String) -> Unit,
    onStartVoiceCall: () -> Unit,
    onOpenChatsClick: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    connectionState: State<XmppManager.ConnectionState>,
    noBypassState: State<Boolean>,
    isSearchingState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    searchMatchIndexState: MutableIntState,
    selectionModeState: MutableState<Boolean>,
    contactState: State<Contact?>,
    subtitleExtraState: State<String?>,
    chatState: State<ChatState?>,
    pinnedJidsState: State<Set<String>>,
    roomDirectoryState: State<RoomDirectory>,
    canOpenRoomAuditState: State<Boolean>,
    blockedState: State<Boolean>,
    avatarState: State<ByteArray?>,
    openThreadsState: State<List<OpenChatThread>>,
    selectedIdsState: MutableState<Set<Long>>,
    clearHistoryDialogState: MutableState<Boolean>,
    starredDialogState: MutableState<Boolean>,
    scrollController: ChatScrollControllerState,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    showErrorBannerState: State<Boolean>,
    sendingState: MutableState<Boolean>,
    showScrollToBottomState: State<Boolean>,
    attachmentSheetState: MutableState<Boolean>,
    onImagePreview: (String) -> Unit,
    entryMessage: ChatMessage?,
    ownerBareJid: String,
    roomGameDisplayName: String,
    playingAudioUrlState: MutableState<String>,
    highlightedMessageIdState: MutableState<Long?>,
    adminNicknameState: MutableState<String?>,
    pollHiddenState: MutableState<Boolean>,
    onJoinAudioStage: () -> Unit,
    audioManager: AudioStageSessionManager,
    roomGameAvailableState: State<Boolean>,
    gameHiddenState: MutableState<Boolean>,
    entertainmentHiddenState: MutableState<Boolean>,
    audioStageHiddenState: MutableState<Boolean>,
    floatingVideoUrlState: MutableState<String?>,
    contentIsGroupChat: Boolean,
    entryCardKey: String?,
    dismissedEntryKeyState: MutableState<String?>,
    activeRoomGamesState: State<List<RoomGameUi>>,
    activeRoomLudoGamesState: State<List<RoomLudoGameUi>>,
    activeRoomTriviaRoundsState: State<List<RoomTriviaRoundUi>>,
    activeRoomDrawRoundsState: State<List<RoomDrawRoundUi>>,
    activeRoomSpinRoundsState: State<List<RoomSpinRoundUi>>,
    activeRoomSlotRoundsState: State<List<RoomSpinRoundUi>>,
    activeRoomVaultRoundsState: State<List<RoomVaultRoundUi>>,
    activeRoomPollState: State<RoomPollUi>,
    pollVisibleState: State<Boolean>,
    roomAudioStageState: State<RoomAudioStageUi>,
    roomAudioStageTokenState: State<RoomAudioStageTokenUi>,
    audioStageRtcState: State<AudioStageRtcState>
) {
    // Every callee gets its arguments by position, so the order must match each parameter list
    // exactly. Many neighbouring parameters share a type, such as Boolean, State<Boolean> or
    // MutableState<Boolean>, so swapping two of them would still compile but wire the wrong state.
    // The top bar receives isGroupChat, while the content receives contentIsGroupChat under its
    // own isGroupChat name, so the two slots can be given different values. The bottom bar reads
    // model.isSystemNotificationChat directly from the model instead of taking a separate
    // parameter. The content lambda forwards the Scaffold's padding as its last argument.
    Scaffold(
        topBar = {
            ChatScreenTopBar(
                showConnectionError, searchHits, isGroupChat, model, settings, scope, listState, onBack,
                messagesState, context, drawerState, navController, onOpenAdminCommands, titleState,
                onOpenInfo, onStartVoiceCall, onOpenChatsClick, onChatClick, connectionState,
                noBypassState, isSearchingState, searchQueryState, searchMatchIndexState, selectionModeState,
                contactState, subtitleExtraState, chatState, pinnedJidsState, roomDirectoryState,
                canOpenRoomAuditState, blockedState, avatarState, openThreadsState, selectedIdsState,
                clearHistoryDialogState, starredDialogState
            )
        },
        bottomBar = {
            ChatBottomBarContent(
                model, model.isSystemNotificationChat, showConnectionError, settings, scrollController, micPermissionLauncher,
                onStopRecording, onCancelRecording, scope, listState, messagesState, connectionState,
                showErrorBannerState, noBypassState, sendingState, showScrollToBottomState, attachmentSheetState
            )
        }
    ) { padding ->
        ChatScreenScaffoldContent(
            listState, showConnectionError, model, onChatClick, onOpenAdminCommands, onImagePreview, messagesState,
            context, scope, roomDirectoryState, entryMessage, navController, ownerBareJid, roomGameDisplayName,
            playingAudioUrlState, highlightedMessageIdState, adminNicknameState, pollHiddenState,
            onJoinAudioStage, audioManager, roomGameAvailableState, selectedIdsState, selectionModeState,
            gameHiddenState, entertainmentHiddenState, audioStageHiddenState, floatingVideoUrlState,
            contentIsGroupChat, entryCardKey, dismissedEntryKeyState, activeRoomGamesState, activeRoomLudoGamesState,
            activeRoomTriviaRoundsState, activeRoomDrawRoundsState, activeRoomSpinRoundsState,
            activeRoomSlotRoundsState, activeRoomVaultRoundsState, activeRoomPollState, pollVisibleState,
            roomAudioStageState, roomAudioStageTokenState, audioStageRtcState, padding
        )
    }
}

/**
 * Content slot of the scaffold: hands the values ChatScreenScaffold carries to ChatScreenBody
 * (ChatScreenKt.2) under its parameter names.
 */
@Composable
internal fun ChatScreenScaffoldContent(
    listState: LazyListState,
    showConnectionError: Boolean,
    model: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onImagePreview: (String) -> Unit,
    messagesState: State<List<MessageUiModel>>,
    context: Context,
    scope: CoroutineScope,
    roomDirectoryState: State<RoomDirectory>,
    entryMessage: ChatMessage?,
    navController: NavController,
    ownerBareJid: String,
    roomGameDisplayName: String,
    playingAudioUrlState: MutableState<String>,
    highlightedMessageIdState: MutableState<Long?>,
    adminNicknameState: MutableState<String?>,
    pollHiddenState: MutableState<Boolean>,
    onJoinAudioStage: () -> Unit,
    audioManager: AudioStageSessionManager,
    roomGameAvailableState: State<Boolean>,
    selectedIdsState: MutableState<Set<Long>>,
    selectionModeState: MutableState<Boolean>,
    gameHiddenState: MutableState<Boolean>,
    entertainmentHiddenState: MutableState<Boolean>,
    audioStageHiddenState: MutableState<Boolean>,
    floatingVideoUrlState: MutableState<String?>,
    isGroupChat: Boolean,
    entryCardKey: String?,
    dismissedEntryKeyState: MutableState<String?>,
    activeRoomGamesState: State<List<RoomGameUi>>,
    activeRoomLudoGamesState: State<List<RoomLudoGameUi>>,
    activeRoomTriviaRoundsState: State<List<RoomTriviaRoundUi>>,
    activeRoomDrawRoundsState: State<List<RoomDrawRoundUi>>,
    activeRoomSpinRoundsState: State<List<RoomSpinRoundUi>>,
    activeRoomSlotRoundsState: State<List<RoomSpinRoundUi>>,
    activeRoomVaultRoundsState: State<List<RoomVaultRoundUi>>,
    activeRoomPollState: State<RoomPollUi>,
    pollVisibleState: State<Boolean>,
    roomAudioStageState: State<RoomAudioStageUi>,
    roomAudioStageTokenState: State<RoomAudioStageTokenUi>,
    audioStageRtcState: State<AudioStageRtcState>,
    padding: PaddingValues
) {
    // showConnectionError is the connection error flag of the bars; the body does not use it.
    ChatScreenBody(
        paddingValues = padding,
        ownerBareJid = ownerBareJid,
        roomGameDisplayName = roomGameDisplayName,
        listState = listState,
        model = model,
        navController = navController,
        isGroupChat = isGroupChat,
        messages = messagesState,
        roomDirectory = roomDirectoryState,
        selectedIds = selectedIdsState,
        selectionMode = selectionModeState,
        playingAudioUrl = playingAudioUrlState,
        jumpToMessageId = highlightedMessageIdState,
        pendingAdminNickname = adminNicknameState,
        context = context,
        scope = scope,
        onJoinAudioStage = onJoinAudioStage,
        gamesEnabled = roomGameAvailableState,
        roomGames = activeRoomGamesState,
        ludoGames = activeRoomLudoGamesState,
        triviaRounds = activeRoomTriviaRoundsState,
        drawRounds = activeRoomDrawRoundsState,
        spinRounds = activeRoomSpinRoundsState,
        slotRounds = activeRoomSlotRoundsState,
        vaultRounds = activeRoomVaultRoundsState,
        roomPoll = activeRoomPollState,
        pollVisible = pollVisibleState,
        audioStage = roomAudioStageState,
        audioStageToken = roomAudioStageTokenState,
        audioRtcState = audioStageRtcState,
        audioManager = audioManager,
        pollCardHidden = pollHiddenState,
        roomGameHidden = gameHiddenState,
        entertainmentHidden = entertainmentHiddenState,
        audioStageHidden = audioStageHiddenState,
        floatingVideoUrl = floatingVideoUrlState,
        entryMessage = entryMessage,
        showEntryCard = entryCardKey != null,
        entryCardKey = entryCardKey.orEmpty(),
        dismissedEntryKey = dismissedEntryKeyState,
        onOpenAdminCommands = onOpenAdminCommands,
        onImagePreview = onImagePreview,
        onChatClick = onChatClick
    )
}

/**
 * Top bar of the chat screen together with the remembered callbacks it uses.
 */
@Composable
internal fun ChatScreenTopBar(
    showConnectionError: Boolean,
    searchHits: List<Int>,
    isGroupChat: Boolean,
    model: ChatViewModel,
    settings: AppSettings,
    scope: CoroutineScope,
    listState: LazyListState,
    onBack: () -> Unit,
    messagesState: State<List<MessageUiModel>>,
    context: Context,
    drawerState: DrawerState,
    navController: NavController,
    onOpenAdminCommands: (String) -> Unit,
    titleState: State<String>,
    onOpenInfo: (String) -> Unit,
    onStartVoiceCall: () -> Unit,
    onOpenChatsClick: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    connectionState: State<XmppManager.ConnectionState>,
    noBypassState: State<Boolean>,
    isSearchingState: MutableState<Boolean>,
    searchQueryState: MutableState<String>,
    searchMatchIndexState: MutableIntState,
    selectionModeState: MutableState<Boolean>,
    contactState: State<Contact?>,
    subtitleExtraState: State<String?>,
    chatState: State<ChatState?>,
    pinnedJidsState: State<Set<String>>,
    roomDirectoryState: State<RoomDirectory>,
    canOpenRoomAuditState: State<Boolean>,
    blockedState: State<Boolean>,
    avatarState: State<ByteArray?>,
    openThreadsState: State<List<OpenChatThread>>,
    selectedIdsState: MutableState<Set<Long>>,
    clearHistoryDialogState: MutableState<Boolean>,
    starredDialogState: MutableState<Boolean>
) {
    // Each State is read once, at the top of this composable, which subscribes the whole top bar
    // to it. A change to any one of these values therefore recomposes the bar, and
    // ChatScaffoldTopBar receives plain values rather than the holders.
    val connection = connectionState.value
    val noBypass = noBypassState.value
    val isSearching = isSearchingState.value
    val searchQuery = searchQueryState.value
    // No search hits give a count of 0.
    val searchHitCount = searchHits.size
    // intValue reads the match index of the MutableIntState as a primitive Int, so the index is
    // not boxed. The index is meaningful only as a position in searchHits.
    val searchMatchIndex = searchMatchIndexState.intValue
    val isSelectionMode = selectionModeState.value
    val title = titleState.value
    // Rooms show a fixed string resource as their subtitle. Direct chats derive it from the
    // connection error flag, whether this is a room-private chat, and the contact's presence.
    val subtitle = if (isGroupChat) {
        // The room subtitle depends neither on the connection error flag nor on any member's
        // presence. It is the same resource string for every room.
        stringResource(R.string.online_status)
    } else {
        // mucPrivateChat is read from the same model property again further down for the bar
        // itself, so within one composition the subtitle and the bar see the same value.
        val mucPrivateChat = model.isMucPrivateChat
        // A null contact makes both presenceType and presenceMode null through the safe calls, and
        // directChatSubtitle receives those nulls unchanged.
        val presenceType = contactState.value?.presenceType
        // subtitleExtraState is read only in this branch. Because Compose tracks only the reads
        // that actually happen, changes to it do not recompose the top bar while the chat is a
        // room.
        directChatSubtitle(
            showConnectionError,
            mucPrivateChat,
            presenceType,
            contactState.value?.presenceMode,
            subtitleExtraState.value
        )
    }
    // The chat state is read for both rooms and direct chats. It may be null, and the null is
    // passed to ChatScaffoldTopBar as it is.
    val currentChatState = chatState.value
    // This set and pinnedJidSet below come from the same state within the same composition, so
    // they hold the same contents.
    val pinnedJids = pinnedJidsState.value
    // String.lowercase() is locale-invariant in Kotlin. The membership test therefore finds the
    // contact only if pinnedJids stores lowercased JIDs. For example, "Alice@host" is checked as
    // "alice@host".
    val isPinned = pinnedJids.contains(model.contactJid.lowercase())
    val directory = roomDirectoryState.value
    val canOpenRoomAudit = canOpenRoomAuditState.value
    val mucPrivateChat = model.isMucPrivateChat
    val isBlocked = blockedState.value
    // The JID is passed to the bar in its original case. Only the pin test above lowercases it.
    val contactJid = model.contactJid
    val avatar = avatarState.value
    // Unlike the other inputs, showQuickSwitcher is a plain property read on settings rather than
    // a State parameter of this composable.
    val showQuickSwitcher = settings.showQuickSwitcher
    val openThreads = openThreadsState.value
    // pinnedJidsState is read again because the top bar needs the whole set, not just the isPinned
    // result for this contact.
    val pinnedJidSet = pinnedJidsState.value
    // The outer braces are the calculation that remember runs, and the inner braces are the () ->
    // Unit it stores. Keying on model means a replaced view model gets a new callback instead of
    // one bound to the old instance.
    val onActivateChat = remember(model) { { activateChat(model) } }
    // The remember blocks with no keys capture the state holders from the first composition only.
    // Callers must keep passing the same searchQueryState, searchMatchIndexState,
    // isSearchingState, selectionModeState, selectedIdsState, clearHistoryDialogState and
    // starredDialogState instances, or these callbacks will write to stale holders.
    val onSearchQueryChange = remember {
        { query: String -> onSearchQueryChanged(searchQueryState, searchMatchIndexState, query) }
    }
    // This is keyed on searchHits so a selected match index is resolved against the current list.
    // Without the key, an index could point into an older, shorter list after new messages arrive.
    val onSearchMatchSelect = remember(searchHits, scope, listState) {
        { index: Int -> jumpToMatch(searchHits, scope, searchMatchIndexState, listState, index) }
    }
    // clearSearch receives only the searching flag and the query holder. searchMatchIndexState is
    // not passed to it.
    val onCloseSearch = remember { { clearSearch(isSearchingState, searchQueryState) } }
    // Both the selection-mode flag and the selected id set go to a single call, so leaving
    // selection handles the two holders together.
    val onClearSelection = remember { { clearSelection(selectionModeState, selectedIdsState) } }
    // Only isSearchingState is passed to openSearch. The query holder is not part of this call.
    val onOpenSearch = remember { { openSearch(isSearchingState) } }
    // Only messagesState and context are keys here. selectedIdsState and selectionModeState are
    // captured once, so they follow the same same-instance rule as the unkeyed callbacks.
    val onCopySelectedMessages = remember(messagesState, context) {
        { copySelectedMessages(context, messagesState, selectedIdsState, selectionModeState) }
    }
    // DrawerState.open is a suspend function, which is why the coroutine scope travels with
    // drawerState. Both are keys, so a new instance of either yields a new lambda.
    val onOpenDrawer = remember(scope, drawerState) { { openDrawer(scope, drawerState) } }
    // The occupants, room config, audit and entertainment callbacks all take navController and
    // model and are keyed on both. A replaced NavController is therefore picked up instead of
    // navigating with the old one.
    val onOpenOccupants = remember(navController, model) { { openOccupants(navController, model) } }
    // onBack is a key because the callback forwards to it. A new lambda from the caller
    // would otherwise be ignored.
    val onLeaveRoomAndClose = remember(model, onBack) { { leaveRoomAndClose(model, onBack) } }
    // This uses the same keys as onLeaveRoomAndClose for the same reason: the callback forwards to
    // the caller's onBack.
    val onClosePrivateChat = remember(model, onBack) { { closePrivateChat(model, onBack) } }
    // The dialog openers take only their own MutableState and no model or controller, so there is
    // nothing for them to be keyed on.
    val onOpenClearHistoryDialog = remember { { openClearHistoryDialog(clearHistoryDialogState) } }
    val onOpenStarredMessages = remember { { openStarredMessages(starredDialogState) } }
    // showConnectionError is a plain Boolean captured by value, so it is a key. Without it, the
    // callback would keep acting on the connection flag from the composition in which it was first
    // created.
    val onOpenProfile = remember(showConnectionError, navController, model, titleState, onOpenInfo) {
        { openProfileOrCallback(model.isGroupChat, navController, model, onOpenInfo, titleState) }
    }
    // The pin state the bar shows comes from pinnedJidsState, read above. togglePin receives only
    // the model.
    val onTogglePin = remember(model) { { togglePin(model) } }
    val onOpenRoomConfig = remember(navController, model) { { openRoomConfig(navController, model) } }
    val onOpenRoomAudit = remember(navController, model) { { openRoomAudit(navController, model) } }
    val onOpenRoomEntertainment = remember(navController, model) { { openRoomEntertainment(navController, model) } }
    // The block and unblock callbacks are both built in every composition, and isBlocked is passed
    // to the bar alongside them.
    val onBlockContact = remember(model) { { blockContact(model) } }
    val onUnblockContact = remember(model) { { unblockContact(model) } }
    // These arguments are also positional. The values come first, in the order they were read
    // above, followed by the callbacks. onBack, onOpenAdminCommands, onStartVoiceCall,
    // onOpenChatsClick and onChatClick are forwarded exactly as received rather than wrapped in
    // remember. Because of that, their identity changes whenever the caller passes new lambdas.
    ChatScaffoldTopBar(
        connection, showConnectionError, noBypass, isSearching, searchQuery, searchHitCount, searchMatchIndex,
        isSelectionMode, title, subtitle, currentChatState, isPinned, directory, canOpenRoomAudit,
        mucPrivateChat, isGroupChat, isBlocked, contactJid, avatar, showQuickSwitcher, openThreads,
        pinnedJidSet, onActivateChat, onSearchQueryChange, onSearchMatchSelect, onCloseSearch, onClearSelection,
        onBack, onOpenSearch, onCopySelectedMessages, onOpenDrawer, onOpenOccupants, onOpenAdminCommands,
        onLeaveRoomAndClose, onClosePrivateChat, onOpenClearHistoryDialog, onOpenStarredMessages, onOpenProfile,
        onTogglePin, onStartVoiceCall, onOpenRoomConfig, onOpenRoomAudit, onOpenRoomEntertainment,
        onBlockContact, onUnblockContact, onOpenChatsClick, onChatClick
    )
}
