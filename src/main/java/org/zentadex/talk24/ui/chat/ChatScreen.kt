package org.zentadex.talk24.ui.chat

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import kotlinx.coroutines.launch
import org.zentadex.talk24.Talk24App
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.audio.AudioStageAndroidAudioRouteEffect
import org.zentadex.talk24.ui.audio.ChatAudioStageConnectionEffect
import org.zentadex.talk24.ui.audio.RoomAudioStageRealtimeRefreshEffect
import org.zentadex.talk24.ui.chat.dialogs.ChatAuxiliaryDialogHost
import org.zentadex.talk24.ui.chat.effects.ChatActiveLifecycleEffect
import org.zentadex.talk24.ui.chat.effects.ChatHistoryPaginationEffect
import org.zentadex.talk24.ui.chat.effects.ChatMessageScrollEffect
import org.zentadex.talk24.ui.chat.effects.ChatScrollToBottomResetEffect
import org.zentadex.talk24.ui.chat.effects.EntryMessageAutoDismissEffect
import org.zentadex.talk24.ui.chat.effects.VoiceCallErrorToastEffect
import org.zentadex.talk24.ui.chat.effects.rememberChatScrollControllerState
import org.zentadex.talk24.ui.entertainment.core.RoomGameIdleStopEffect
import org.zentadex.talk24.ui.entertainment.core.buildRoomGameIdleStopRequest
import org.zentadex.talk24.ui.entertainment.core.deriveLocalEntertainmentNickname
import org.zentadex.talk24.ui.entertainment.effects.RoomEntertainmentRealtimeRefreshEffect
import org.zentadex.talk24.ui.entertainment.effects.RoomPollRealtimeRefreshEffect
import org.zentadex.talk24.ui.entertainment.effects.RoomTicTacToeRealtimeRefreshEffect
import org.zentadex.talk24.ui.room.components.RoomActionStatusToastEffect
import org.zentadex.talk24.ui.room.effects.ChatRoomResumeRefreshEffect
import org.zentadex.talk24.ui.room.effects.RoomPaidToolsRefreshEffect
import org.zentadex.talk24.ui.theme.LocalAppSettings
import org.zentadex.talk24.util.VoiceRecorder
import java.util.Locale

/**
 * Collects chat, room and call state from the view model and owns the screen-local UI state
 * (search, selection, recording, entry banner, dialogs). It wires permission-gated actions for
 * recordings, calls and the audio stage, and hosts the content inside a drawer that is swipeable
 * only for group chats.
 */
@Composable
fun ChatScreen(
    model: ChatViewModel,
    controller: NavController,
    onBack: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    onContactDetails: (String) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onOpenChatsClick: () -> Unit,
    targetMessageId: Long? = null
) {
    val messages by model.uiMessages.collectAsStateWithLifecycle()
    val starredMessages by model.starredMessages.collectAsStateWithLifecycle()
    val state by model.chatState.collectAsStateWithLifecycle()
    val connectionState by model.xmppManager.connectionState.collectAsStateWithLifecycle()
    val isJoined by model.isJoined.collectAsStateWithLifecycle()
    val roomDirectory by model.roomDirectory.collectAsStateWithLifecycle()
    val roomAuditAvailable by model.roomAuditAvailable.collectAsStateWithLifecycle()
    val roomPollAvailable by model.roomPollAvailable.collectAsStateWithLifecycle()
    val roomGameAvailable by model.roomGameAvailable.collectAsStateWithLifecycle()
    val activeRoomGames by model.activeRoomGames.collectAsStateWithLifecycle()
    val activeRoomLudoGames by model.activeRoomLudoGames.collectAsStateWithLifecycle()
    val activeRoomTriviaRounds by model.activeRoomTriviaRounds.collectAsStateWithLifecycle()
    val activeRoomDrawRounds by model.activeRoomDrawRounds.collectAsStateWithLifecycle()
    val activeRoomSpinRounds by model.activeRoomSpinRounds.collectAsStateWithLifecycle()
    val activeRoomSlotRounds by model.activeRoomSlotRounds.collectAsStateWithLifecycle()
    val activeRoomVaultRounds by model.activeRoomVaultRounds.collectAsStateWithLifecycle()
    val activeRoomPoll by model.activeRoomPoll.collectAsStateWithLifecycle()
    val roomPollVoting by model.roomPollVoting.collectAsStateWithLifecycle()
    val roomAudioStage by model.roomAudioStage.collectAsStateWithLifecycle()
    val roomAudioStageToken by model.roomAudioStageToken.collectAsStateWithLifecycle()
    model.voiceCall.collectAsStateWithLifecycle()
    val activeEntryMessage by model.activeEntryMessage.collectAsStateWithLifecycle()
    val displayTitle by model.displayTitle.collectAsStateWithLifecycle()
    val contactPresence by model.contactPresence.collectAsStateWithLifecycle()
    val lastSeenMillis by model.lastSeenMillis.collectAsStateWithLifecycle()
    val isChatDisabled by model.isChatDisabled.collectAsStateWithLifecycle()
    val recentChats by model.recentChats.collectAsStateWithLifecycle()
    val pinnedJids by model.pinnedJids.collectAsStateWithLifecycle()
    val contactBlocked by model.isBlocked.collectAsStateWithLifecycle()
    val avatarBytes by model.avatarBytes.collectAsStateWithLifecycle()
    val isGroupChat = model.isGroupChat

    ChatRoomResumeRefreshEffect(model, isGroupChat)
    // activeRoomGames is not part of this check; only the six round and Ludo lists decide whether
    // a game is active.
    val hasActiveRoomGame =
        activeRoomLudoGames.any { it.active } ||
            activeRoomTriviaRounds.any { it.active } ||
            activeRoomDrawRounds.any { it.active } ||
            activeRoomSpinRounds.any { it.active } ||
            activeRoomSlotRounds.any { it.active } ||
            activeRoomVaultRounds.any { it.active }
    RoomEntertainmentRealtimeRefreshEffect(model, isGroupChat, isJoined, hasActiveRoomGame)
    val isSystemNotificationChat = model.isSystemNotificationChat
    val appearance = LocalAppSettings.current
    val listState = rememberLazyListState()
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The application context must be Talk24App, otherwise this cast throws. Keying on context
    // avoids repeating the lookup on each recomposition.
    val audioStageSessionManager = remember(context) {
        (context.applicationContext as Talk24App).audioStageSessionManager
    }
    val voiceCallSessionManager = remember(context) {
        (context.applicationContext as Talk24App).voiceCallSessionManager
    }
    val audioStageRtcState by audioStageSessionManager.state.collectAsStateWithLifecycle()
    voiceCallSessionManager.state.collectAsStateWithLifecycle()
    // Removes the resource and lowercases with Locale.US, so "Alice@host/phone" becomes
    // "alice@host" whatever the device locale. It is remembered without keys, so it is computed
    // once for the life of this composition.
    val ownerBareJid = remember {
        model.xmppManager.ownerJid.substringBefore("/").lowercase(Locale.US)
    }
    val roomGameDisplayName = remember {
        deriveLocalEntertainmentNickname(ownerBareJid)
    }
    // isGroupChat is a key even though the builder does not receive it. ownerBareJid is not a key
    // because it never changes within this composition.
    val roomIdleStopRequest = remember(
        isGroupChat,
        roomDirectory.canManageRoom,
        activeRoomGames,
        activeRoomLudoGames,
        activeRoomTriviaRounds,
        activeRoomDrawRounds,
        activeRoomSpinRounds,
        activeRoomSlotRounds,
        activeRoomVaultRounds
    ) {
        buildRoomGameIdleStopRequest(
            roomDirectory.canManageRoom,
            ownerBareJid,
            activeRoomGames,
            activeRoomLudoGames,
            activeRoomTriviaRounds,
            activeRoomDrawRounds,
            activeRoomSpinRounds,
            activeRoomSlotRounds,
            activeRoomVaultRounds
        )
    }
    RoomGameIdleStopEffect(isGroupChat, roomIdleStopRequest) { request ->
        model.stopRoomGamesIdle(request)
    }
    // Uses the same bare-JID normalization as ownerBareJid so the seat occupant and the local user
    // compare equal. Only a status of exactly "speaker" counts.
    val localSpeakerOnStage = remember(roomAudioStage.seats) {
        roomAudioStage.seats.any { seat ->
            seat.status == "speaker" &&
                seat.occupant.substringBefore("/").lowercase(Locale.US) == ownerBareJid
        }
    }
    // Shows the scroll-to-bottom button only when there are items and the first entry in
    // visibleItemsInfo is not the final index, or sits more than 64 px past either viewport edge.
    // For example, with 10 items and that entry at index 9, an offset of -30 hides the button and
    // -70 shows it. derivedStateOf means the screen recomposes only when the boolean flips, not on
    // every scroll frame.
    val showScrollToBottom by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.firstOrNull()
            info.totalItemsCount > 0 &&
                (lastVisible == null ||
                    lastVisible.index < info.totalItemsCount - 1 ||
                    lastVisible.offset < -64 ||
                    lastVisible.offset + lastVisible.size > info.viewportEndOffset + 64)
        }
    }
    val chatScrollState = rememberChatScrollControllerState()
    var showMenu by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    // Holds indices into messages for case-insensitive substring matches. A blank or
    // whitespace-only query gives no hits instead of matching every message.
    val searchHits = remember(searchQuery, messages) {
        if (searchQuery.isBlank()) emptyList<Int>()
        else
            messages.mapIndexedNotNull { index, item ->
                index.takeIf { item.message.body.contains(searchQuery, ignoreCase = true) }
            }
    }
    var currentHitIndex by remember { mutableIntStateOf(0) }
    var showMicPermissionRationale by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    val voiceRecorder = remember { VoiceRecorder(context) }
    var replyingTo by remember { mutableStateOf<ChatMessage?>(null) }
    var editingMessage by remember { mutableStateOf<ChatMessage?>(null) }
    var selectedMessageIds by remember { mutableStateOf(emptySet<Long>()) }
    var isSelectionMode by remember { mutableStateOf(false) }
    var highlightedMessageId by remember { mutableStateOf<Long?>(null) }
    var showStarredDialog by remember { mutableStateOf(false) }
    // This uses plain remember, so it is lost when the activity is recreated and the current entry
    // then counts as new again.
    var lastEntryKey by remember { mutableStateOf<String?>(null) }

    // These four flags use rememberSaveable keyed on contactJid. They survive configuration
    // changes and reset when a different chat is opened.
    var rememberedShowEntry by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var rememberedShowSameEntryOnce by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var hasShownEntryOnce by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var rememberedDismissedCurrentEntry by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var audioStageMicRequested by remember { mutableStateOf(false) }
    var showLeaveRoomDialog by remember { mutableStateOf(false) }
    var selectedParticipant by remember { mutableStateOf<RoomParticipant?>(null) }

    // The entry message is identified by its positive id, else its stanza id, else its timestamp.
    val entryMessage = activeEntryMessage
    val entryKey = entryMessage?.let { entry ->
        entry.id.takeIf { it > 0L }?.toString() ?: entry.stanzaId ?: entry.timestamp.toString()
    }
    // Stays true from the moment a new entry key appears until lastEntryKey catches up with it. It
    // is always false when there is no entry message.
    val isNewEntry = entryMessage != null && entryKey != lastEntryKey

    RoomActionStatusToastEffect(model.roomActionStatus) {
        model.clearRoomActionStatus()
    }

    AudioStageAndroidAudioRouteEffect(audioStageRtcState.connected)
    // The effect is keyed on entryKey. Its callback records the key, which turns isNewEntry off
    // for that entry.
    EntryMessageAutoDismissEffect(entryKey) {
        lastEntryKey = entryKey
    }

    val onNavigate: (String) -> Unit = { route -> controller.navigate(route) }
    // The recording flag is cleared before stopping. A file is sent, as audio/m4a, only when
    // stop() returns a path.
    val stopRecordingAndSend: () -> Unit = {
        isRecording = false
        voiceRecorder.stop()?.let { path -> model.sendFile(path, "audio/m4a") }
    }
    val cancelRecording: () -> Unit = {
        isRecording = false
        voiceRecorder.cancel()
    }
    val micPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                // The recorder starts before the flag is set, so the UI only shows recording once
                // start() has been called.
                voiceRecorder.start()
                isRecording = true
            } else {
                Toast.makeText(context, "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    // Does nothing while no stage token is available.
    val connectAudioStage: () -> Unit = {
        roomAudioStageToken?.let { token -> audioStageSessionManager.connect(token) }
    }
    val audioStageMicPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                connectAudioStage()
            } else {
                // A denial withdraws the stage request so ChatAudioStageConnectionEffect sees it
                // cleared.
                audioStageMicRequested = false
                Toast.makeText(context, "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    val videoCallPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                model.startVideoCall()
            } else {
                Toast.makeText(context, "Camera permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    val callPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                model.startVoiceCall()
            } else {
                Toast.makeText(context, "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    // Voice calls need only RECORD_AUDIO. The launcher callback starts the call once permission is
    // granted.
    val startVoiceCall: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            model.startVoiceCall()
        } else {
            callPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // Video calls check only CAMERA here.
    val startVideoCall: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            model.startVideoCall()
        } else {
            videoCallPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // The request flag is set first, so it stays set while permission is asked or a token is
    // fetched. With permission but no token, this asks for a token instead of connecting.
    val joinAudioStage: () -> Unit = {
        audioStageMicRequested = true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            if (roomAudioStageToken != null) {
                connectAudioStage()
            } else {
                model.refreshRoomAudioStageToken()
            }
        } else {
            audioStageMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    // When the screen leaves composition, any recording in progress is discarded and never sent.
    DisposableEffect(Unit) {
        onDispose {
            voiceRecorder.cancel()
        }
    }
    ChatActiveLifecycleEffect(model, model.contactJid, isGroupChat)
    VoiceCallErrorToastEffect(model)
    // When the effect settles on a target message, its id becomes the highlighted message.
    ChatMessageScrollEffect(messages, listState, targetMessageId, chatScrollState) { id ->
        highlightedMessageId = id
    }
    ChatScrollToBottomResetEffect(showScrollToBottom, chatScrollState)
    RoomPaidToolsRefreshEffect(model, isGroupChat, isJoined, roomDirectory.currentUserAffiliation)
    RoomPollRealtimeRefreshEffect(model, isGroupChat, isJoined, roomPollAvailable, activeRoomPoll)
    RoomTicTacToeRealtimeRefreshEffect(model, isGroupChat, isJoined, roomGameAvailable, activeRoomGames)
    RoomAudioStageRealtimeRefreshEffect(model, isGroupChat, isJoined, roomAudioStage)
    ChatAudioStageConnectionEffect(
        isGroupChat,
        isJoined,
        roomAudioStage,
        roomAudioStageToken,
        localSpeakerOnStage,
        audioStageRtcState,
        audioStageMicRequested,
        { audioStageMicRequested = it },
        {
            // The permission is checked each time the effect calls this, not once at composition.
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        },
        { audioStageMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
        connectAudioStage,
        audioStageSessionManager::disconnect,
        model::clearRoomAudioStageToken,
        model::refreshRoomAudioStageToken
    )
    // Older history is requested through loadMoreHistory based on list position.
    ChatHistoryPaginationEffect(listState, messages, model::loadMoreHistory)

    // The participant drawer can be opened by swipe only in group chats.
    ModalNavigationDrawer(
        drawerContent = {
            ChatRoomDrawerContent(
                isGroupChat = isGroupChat,
                model = model,
                onChatClick = onChatClick,
                onParticipantDetails = onParticipantDetails,
                onOpenAdminCommands = onOpenAdminCommands,
                roomDirectory = roomDirectory,
                onParticipantSelected = { selectedParticipant = it }
            )
        },
        drawerState = drawerState,
        gesturesEnabled = isGroupChat
    ) {
        ChatScreenContent(
            isGroupChat = isGroupChat,
            searchHits = searchHits,
            isSystemNotificationChat = isSystemNotificationChat,
            model = model,
            appearance = appearance,
            scope = scope,
            listState = listState,
            onBack = onBack,
            messages = messages,
            context = context,
            drawerState = drawerState,
            navController = controller,
            onOpenAdminCommands = onOpenAdminCommands,
            displayTitle = displayTitle,
            onContactDetails = onContactDetails,
            onStartVoiceCall = startVoiceCall,
            onOpenChatsClick = onOpenChatsClick,
            onChatClick = onChatClick,
            connectionState = connectionState,
            isJoined = isJoined,
            showMenu = showMenu,
            onShowMenuChange = { showMenu = it },
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            currentHitIndex = currentHitIndex,
            onCurrentHitIndexChange = { currentHitIndex = it },
            isSelectionMode = isSelectionMode,
            onSelectionModeChange = { isSelectionMode = it },
            contactPresence = contactPresence,
            lastSeenMillis = lastSeenMillis,
            chatState = state,
            pinnedJids = pinnedJids,
            roomDirectory = roomDirectory,
            roomAuditAvailable = roomAuditAvailable,
            contactBlocked = contactBlocked,
            avatarBytes = avatarBytes,
            recentChats = recentChats,
            selectedMessageIds = selectedMessageIds,
            onSelectedMessageIdsChange = { selectedMessageIds = it },
            onLeaveRoomDialogChange = { showLeaveRoomDialog = it },
            onStarredDialogChange = { showStarredDialog = it },
            chatScrollState = chatScrollState,
            micPermissionLauncher = micPermissionLauncher,
            onStopRecording = stopRecordingAndSend,
            onCancelRecording = cancelRecording,
            isChatDisabled = isChatDisabled,
            isRecording = isRecording,
            onRecordingChange = { isRecording = it },
            showScrollToBottom = showScrollToBottom,
            onMicPermissionRationaleChange = { showMicPermissionRationale = it },
            onNavigate = onNavigate,
            entryMessage = entryMessage,
            ownerBareJid = ownerBareJid,
            roomGameDisplayName = roomGameDisplayName,
            rememberedShowEntry = rememberedShowEntry,
            onRememberedShowEntryChange = { rememberedShowEntry = it },
            rememberedShowSameEntryOnce = rememberedShowSameEntryOnce,
            onRememberedShowSameEntryOnceChange = { rememberedShowSameEntryOnce = it },
            hasShownEntryOnce = hasShownEntryOnce,
            onHasShownEntryOnceChange = { hasShownEntryOnce = it },
            rememberedDismissedCurrentEntry = rememberedDismissedCurrentEntry,
            onRememberedDismissedCurrentEntryChange = { rememberedDismissedCurrentEntry = it },
            onJoinAudioStage = joinAudioStage,
            audioStageSessionManager = audioStageSessionManager,
            audioStageRtcState = audioStageRtcState,
            replyingTo = replyingTo,
            onReplyingToChange = { replyingTo = it },
            highlightedMessageId = highlightedMessageId,
            onHighlightedMessageIdChange = { highlightedMessageId = it },
            onParticipantSelected = { selectedParticipant = it },
            editingMessage = editingMessage,
            onEditingMessageChange = { editingMessage = it },
            isNewEntry = isNewEntry,
            entryKey = entryKey,
            onLastEntryKeyChange = { lastEntryKey = it },
            roomGameAvailable = roomGameAvailable,
            activeRoomGames = activeRoomGames,
            activeRoomLudoGames = activeRoomLudoGames,
            activeRoomTriviaRounds = activeRoomTriviaRounds,
            activeRoomDrawRounds = activeRoomDrawRounds,
            activeRoomSpinRounds = activeRoomSpinRounds,
            activeRoomSlotRounds = activeRoomSlotRounds,
            activeRoomVaultRounds = activeRoomVaultRounds,
            activeRoomPoll = activeRoomPoll,
            roomPollVoting = roomPollVoting,
            roomAudioStage = roomAudioStage,
            roomAudioStageToken = roomAudioStageToken
        )
    }

    ChatAuxiliaryDialogHost(
        model,
        starredMessages,
        showStarredDialog,
        { showStarredDialog = false },
        { starred: ChatMessage ->
            showStarredDialog = false
            // Only messages already loaded into the list can be reached. An older starred message
            // gets a toast instead of a scroll.
            val index = messages.indexOfFirst { it.message.id == starred.id }
            if (index >= 0) {
                scope.launch { listState.animateScrollToItem(index) }
                // The highlight is set right after the scroll is launched, without waiting for the
                // animation to finish.
                highlightedMessageId = starred.id
            } else {
                Toast.makeText(context, "Message is not loaded", Toast.LENGTH_SHORT).show()
            }
        },
        showMicPermissionRationale,
        { showMicPermissionRationale = false },
        { micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
        isRecording,
        { stopRecordingAndSend() },
        { cancelRecording() },
        selectedParticipant,
        roomDirectory,
        { selectedParticipant = null },
        showLeaveRoomDialog,
        isGroupChat,
        displayTitle,
        {
            // The dialog is closed before leaveRoom() is called.
            showLeaveRoomDialog = false
            model.leaveRoom()
        },
        { showLeaveRoomDialog = false }
    )
}
