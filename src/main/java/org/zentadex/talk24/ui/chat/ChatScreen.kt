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
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.zentadex.talk24.R
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.ui.audio.AudioStageSessionManager
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.entertainment.core.RoomGameIdleKind
import org.zentadex.talk24.ui.entertainment.core.RoomGameIdleStopRequest
import org.zentadex.talk24.ui.room.components.OccupantsDrawerContent
import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableIntState
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.chat.effects.ChatScrollControllerState
import org.zentadex.talk24.ui.chat.shell.ChatScaffoldBottomBar
import org.zentadex.talk24.util.toUsername
import android.text.format.DateUtils
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import org.jivesoftware.smackx.chatstates.ChatState
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.ui.audio.AudioStageRtcState
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomLudoGameUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi

/**
 * Entry composable for one open chat; it owns the screen's transient UI state and passes it down,
 * while the message data, room state and commands stay in the view model. The navigation lambdas
 * are forwarded unchanged to the content and drawer. When targetMessageId is given,
 * ChatMessageScrollEffect receives it and its callback highlights the message it reports.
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
    // Each collectAsStateWithLifecycle call collects only while the lifecycle is at least STARTED,
    // so these values stop updating while the screen is in the background and resume from the
    // flow's current value.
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
    // True when any Ludo, trivia, draw, spin, slot or vault round is active; tic-tac-toe games are
    // not counted here, as they have their own refresh effect further down.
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
    // The application object is cast to Talk24App, so the app's Application class must be
    // Talk24App or this throws ClassCastException. Keying remember on context returns the same
    // manager instance across recompositions.
    val audioStageSessionManager = remember(context) {
        (context.applicationContext as Talk24App).audioStageSessionManager
    }
    val voiceCallSessionManager = remember(context) {
        (context.applicationContext as Talk24App).voiceCallSessionManager
    }
    val audioStageRtcState by audioStageSessionManager.state.collectAsStateWithLifecycle()
    voiceCallSessionManager.state.collectAsStateWithLifecycle()
    // Strips the resource after the first slash and lowercases with Locale.US, so comparisons
    // against seat occupants and game owners do not depend on the device locale. With no keys, the
    // value is computed once while this screen stays composed.
    val ownerBareJid = remember {
        model.xmppManager.ownerJid.substringBefore("/").lowercase(Locale.US)
    }
    val roomGameDisplayName = remember {
        deriveLocalEntertainmentNickname(ownerBareJid)
    }
    // Recomputed whenever the manage flag or any of the game lists changes; ownerBareJid is not a
    // key because it is fixed for the screen's lifetime.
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
    // Receives the request built above and cancels the matching game kind through stopRoomGame.
    RoomGameIdleStopEffect(isGroupChat, roomIdleStopRequest) { request ->
        stopRoomGame(model, request)
    }
    // True only if some seat has status "speaker" and its occupant, normalized the same way as
    // ownerBareJid, is the local user. The result is recomputed only when the seat list changes.
    val localSpeakerOnStage = remember(roomAudioStage.seats) {
        roomAudioStage.seats.any { seat ->
            seat.status == "speaker" &&
                seat.occupant.substringBefore("/").lowercase(Locale.US) == ownerBareJid
        }
    }
    // derivedStateOf re-runs only when the list layout changes, and readers recompose only when
    // the Boolean flips. The button shows when the last item is not visible, or when it sticks out
    // more than 64 pixels past either end of the viewport. Example: 50 items, last visible index
    // 49, offset 100, size 100, viewportEndOffset 120: 200 > 184, so the button shows; with offset
    // 10, 110 is not more than 184, so it stays hidden.
    val showScrollToBottom by remember {
        derivedStateOf {
            val info = listState.layoutInfo
            val lastVisible = info.visibleItemsInfo.lastOrNull()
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
    // Holds list indices, not message ids, of messages whose body contains the query, ignoring
    // case. It is recomputed when the query or the message list changes. Example: bodies "Hi",
    // "hello", "bye" with query "h" give [0, 1]; a blank query such as two spaces gives an empty
    // list.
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
    var lastEntryKey by remember { mutableStateOf<String?>(null) }

    // These entry-message flags use rememberSaveable, so they survive activity recreation and
    // process restore, and keying on contactJid resets them when another chat opens in the same
    // slot. lastEntryKey above uses plain remember and starts again at null.
    var rememberedShowEntry by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var rememberedShowSameEntryOnce by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var hasShownEntryOnce by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var rememberedDismissedCurrentEntry by rememberSaveable(model.contactJid) { mutableStateOf(false) }
    var rememberedDismissedEntryKey by rememberSaveable(model.contactJid) { mutableStateOf<String?>(null) }
    var audioStageMicRequested by remember { mutableStateOf(false) }
    var showClearHistoryDialog by remember { mutableStateOf(false) }
    var selectedParticipant by remember { mutableStateOf<RoomParticipant?>(null) }

    // The entry message is identified by its positive id, else its stanza id, else its timestamp.
    val entryMessage = activeEntryMessage
    // Example: an entry with id 42 gets key "42". With id 0 and no stanza id, the key is the
    // timestamp written as text.
    val entryKey = entryMessage?.let { entry ->
        entry.id.takeIf { it > 0L }?.toString() ?: entry.stanzaId ?: entry.timestamp.toString()
    }
    // An entry counts as new until EntryMessageAutoDismissEffect or a dismissal stores its key
    // into lastEntryKey.
    val isNewEntry = entryMessage != null && entryKey != lastEntryKey
    // When a different entry arrives, the dismissed flag is cleared so the new entry can show. If
    // the key equals the one the user dismissed, for example after the activity is recreated, the
    // saved dismissal stays in force even though lastEntryKey has gone back to null.
    LaunchedEffect(entryKey) {
        if (entryKey != rememberedDismissedEntryKey) rememberedDismissedCurrentEntry = false
    }

    // The callback clears the status in the view model after it is shown.
    RoomActionStatusToastEffect(model.roomActionStatus) {
        model.roomActionStatus = null
    }

    // The audio route effect is driven only by whether the RTC session reports itself as
    // connected.
    AudioStageAndroidAudioRouteEffect(audioStageRtcState.connected)
    EntryMessageAutoDismissEffect(entryKey) {
        lastEntryKey = entryKey
    }

    val onNavigate: (String) -> Unit = { route -> controller.navigate(route) }
    // The recording flag is cleared before stopping. A file is sent only when stop() returns one.
    val stopRecordingAndSend: () -> Unit = {
        isRecording = false
        voiceRecorder.stop()?.let { file -> model.sendFile(file) }
    }
    val cancelRecording: () -> Unit = {
        isRecording = false
        voiceRecorder.cancel()
    }
    // Recording starts only from this result callback. The bottom bar launches this request on
    // every mic press, and with RequestPermission a permission that is already granted returns
    // true, so recording then starts without a dialog. The file name carries the current millis,
    // so each recording gets its own file in the cache directory.
    val micPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                voiceRecorder.start(File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a"))
                isRecording = true
            } else {
                Toast.makeText(context, "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    // Does nothing while no token is held. When a token is present, its LiveKit URL, token and
    // publish flag are passed to the session manager.
    val connectAudioStage: () -> Unit = {
        roomAudioStageToken?.let { token -> audioStageSessionManager.connect(token.liveKitUrl, token.token, token.canPublish) }
    }
    // On denial, audioStageMicRequested is cleared. ChatAudioStageConnectionEffect receives this
    // flag, so it no longer sees a pending request.
    val audioStageMicPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                connectAudioStage()
            } else {
                audioStageMicRequested = false
                Toast.makeText(context, "Microphone permission is required", Toast.LENGTH_SHORT).show()
            }
        }
    // The video call path asks only for CAMERA; the voice call path below asks only for
    // RECORD_AUDIO.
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
    // Starts the call at once when RECORD_AUDIO is already granted; otherwise the call starts only
    // from callPermissionLauncher's result when the user grants it.
    val startVoiceCall: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            model.startVoiceCall()
        } else {
            callPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    val startVideoCall: () -> Unit = {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            model.startVideoCall()
        } else {
            videoCallPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // The request flag is set before any check, so it stays set while the permission dialog or the
    // token refresh is pending. With permission but no token, only a refresh is asked for here;
    // ChatAudioStageConnectionEffect receives the flag, the token and connectAudioStage.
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
    // Keyed on Unit, so the effect is set up once, and onDispose runs when the screen leaves
    // composition. Any recording still in progress is cancelled there.
    DisposableEffect(Unit) {
        onDispose {
            voiceRecorder.cancel()
        }
    }
    ChatActiveLifecycleEffect(model, model.contactJid, isGroupChat)
    VoiceCallErrorToastEffect(model)
    // The callback stores the id the effect reports as the highlighted message.
    ChatMessageScrollEffect(messages, listState, targetMessageId, chatScrollState) { id ->
        highlightedMessageId = id
    }
    ChatScrollToBottomResetEffect(showScrollToBottom, chatScrollState)
    RoomPaidToolsRefreshEffect(model, isGroupChat, isJoined, roomDirectory.currentUserAffiliation)
    RoomPollRealtimeRefreshEffect(model, isGroupChat, isJoined, roomPollAvailable, activeRoomPoll)
    RoomTicTacToeRealtimeRefreshEffect(model, isGroupChat, isJoined, roomGameAvailable, activeRoomGames)
    RoomAudioStageRealtimeRefreshEffect(model, isGroupChat, isJoined, roomAudioStage)
    // Arguments are positional: group and joined flags, stage state, token, local speaker flag,
    // RTC state, the mic request flag with its setter, a permission check, the permission request,
    // connect, disconnect, token clear and token refresh.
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
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        },
        { audioStageMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO) },
        connectAudioStage,
        audioStageSessionManager::disconnect,
        model::clearRoomAudioStageToken,
        model::refreshRoomAudioStageToken
    )
    ChatHistoryPaginationEffect(listState, messages, model::loadMoreHistory)

    // Drawer gestures are enabled only in group chats; in one-to-one chats ChatRoomDrawerContent
    // also draws nothing.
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
            onClearHistoryDialogChange = { showClearHistoryDialog = it },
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
            onRememberedDismissedCurrentEntryChange = {
                rememberedDismissedCurrentEntry = it
                rememberedDismissedEntryKey = entryKey
            },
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

    // Arguments are positional: the starred dialog, the mic rationale, the recording controls, the
    // selected participant, then the clear-history dialog with its confirm and cancel actions.
    ChatAuxiliaryDialogHost(
        model,
        starredMessages,
        showStarredDialog,
        { showStarredDialog = false },
        { starred: ChatMessage ->
            showStarredDialog = false
            // Only messages already loaded can be found, because the search runs over the current
            // UI list.
            val index = messages.indexOfFirst { it.message.id == starred.id }
            if (index >= 0) {
                // The scroll runs in the screen's coroutine scope, while the highlight is set at
                // once. Unlike jumpToMessage, this highlight is not cleared after a delay.
                scope.launch { listState.animateScrollToItem(index) }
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
        showClearHistoryDialog,
        isGroupChat,
        displayTitle,
        {
            // The dialog is closed before the history is cleared.
            showClearHistoryDialog = false
            model.clearRoomHistory()
        },
        { showClearHistoryDialog = false }
    )
}

/**
 * Maps each idle kind to the view model's cancel call for that game, passing the request's id
 * unchanged. Slot777 is cancelled through cancelRoomSlot, a separate call from SpinBottle's
 * cancelRoomSpin.
 */
private fun stopRoomGame(model: ChatViewModel, stopRequest: RoomGameIdleStopRequest) {
    when (stopRequest.kind) {
        RoomGameIdleKind.TicTacToe -> model.cancelRoomGame(stopRequest.id)
        RoomGameIdleKind.Ludo -> model.cancelRoomLudo(stopRequest.id)
        RoomGameIdleKind.Trivia -> model.cancelRoomTrivia(stopRequest.id)
        RoomGameIdleKind.DrawGuess -> model.cancelRoomDraw(stopRequest.id)
        RoomGameIdleKind.SpinBottle -> model.cancelRoomSpin(stopRequest.id)
        RoomGameIdleKind.Slot777 -> model.cancelRoomSlot(stopRequest.id)
        RoomGameIdleKind.VaultHunt -> model.cancelRoomVault(stopRequest.id)
    }
}

/**
 * Uses the last visible index, or 0 when nothing is visible. Example: with 20 items, index 16
 * gives 16 < 17, true; index 17 gives false. An empty list gives 0 < -3, false.
 */
private fun LazyListState.isBeforeLastItems(): Boolean {
    val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    return last < (layoutInfo.totalItemsCount - 3)
}

/**
 * Uri.encode escapes slashes and other reserved characters, so the whole URL stays a single route
 * argument; for example "a/b" becomes "a%2Fb".
 */
private fun openImagePreview(navController: NavController, url: String) {
    navController.navigate("image_preview/" + Uri.encode(url))
}

/** Reply: jump to the original message in the current list. */
internal fun jumpToMessage(
    context: Context,
    scope: CoroutineScope,
    messages: State<List<MessageUiModel>>,
    listState: LazyListState,
    highlightedId: MutableState<Long?>,
    messageId: Long
) {
    // The match is by message id within the current list; the index found is the list position
    // passed to animateScrollToItem.
    val index = messages.value.indexOfFirst { it.message.id == messageId }
    if (index < 0) {
        Toast.makeText(context, context.getString(R.string.reply_original_unavailable), Toast.LENGTH_SHORT).show()
        return
    }
    // The highlight is set only after the scroll animation finishes, then cleared 1700 ms later,
    // and only if it still holds this id. A newer jump that replaced the highlight in the meantime
    // keeps its own.
    scope.launch {
        listState.animateScrollToItem(index)
        highlightedId.value = messageId
        delay(1700L)
        if (highlightedId.value == messageId) highlightedId.value = null
    }
}

/**
 * Stops the recorder first and clears the flag afterwards; a file is sent only when stop()
 * returned one.
 */
private fun stopAndSendRecording(
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    model: ChatViewModel
) {
    val file = recorder.stop()
    recording.value = false
    if (file != null) model.sendFile(file)
}

/**
 * Cancels the recorder before clearing the flag. Both lambdas in ChatScreen clear the flag first.
 */
private fun cancelRecording(recorder: VoiceRecorder, recording: MutableState<Boolean>) {
    recorder.cancel()
    recording.value = false
}

/** Permission result for voice recording: starts recording into the cache directory when granted. */
private fun startRecording(
    context: Context,
    recorder: VoiceRecorder,
    recording: MutableState<Boolean>,
    granted: Boolean
) {
    // On denial this does nothing: no toast, and the recording flag stays as it was.
    if (granted) {
        val outFile = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        recorder.start(outFile)
        recording.value = true
    }
}

/**
 * Reads the token through State, so the value current at call time is used, not the one from when
 * the lambda was built.
 */
private fun connectAudioStage(
    manager: AudioStageSessionManager,
    token: State<RoomAudioStageTokenUi>
) {
    manager.connect(
        token.value.liveKitUrl,
        token.value.token,
        token.value.canPublish
    )
}

/** Permission result for the audio stage: joins only if a join was pending. */
private fun onAudioStagePermissionResult(
    joinStage: () -> Unit,
    context: Context,
    pendingStageJoin: MutableState<Boolean>,
    granted: Boolean
) {
    // Joins only when the permission was granted and a join is pending. A denial shows a toast,
    // and every outcome clears the pending flag, so a later grant never joins without a new
    // request.
    if (granted && pendingStageJoin.value) {
        joinStage()
    } else if (!granted) {
        Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
    }
    pendingStageJoin.value = false
}

/**
 * Accepts the incoming call on grant; otherwise shows the permission-denied string resource rather
 * than a literal text.
 */
private fun onAcceptCallPermissionResult(model: ChatViewModel, context: Context, granted: Boolean) {
    if (granted) {
        model.acceptVoiceCall()
    } else {
        Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Same shape as the accept handler, but starts an outgoing voice call on grant.
 */
private fun onStartCallPermissionResult(model: ChatViewModel, context: Context, granted: Boolean) {
    if (granted) {
        model.startVoiceCall()
    } else {
        Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
    }
}

/**
 * Checks only RECORD_AUDIO, the permission the voice call and audio stage helpers gate on.
 */
private fun hasRecordAudioPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Starts the call immediately when permission is held; otherwise only launches the request, and
 * the call then depends on the launcher's result handler.
 */
private fun startVoiceCall(
    context: Context,
    model: ChatViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (hasRecordAudioPermission(context)) {
        model.startVoiceCall()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Same check as startVoiceCall, but accepts a call instead of starting one.
 */
private fun acceptVoiceCall(
    context: Context,
    model: ChatViewModel,
    launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    if (hasRecordAudioPermission(context)) {
        model.acceptVoiceCall()
    } else {
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Opens the audio stage: refreshes the token when it is not available yet, asks for the
 * microphone when publishing without permission, otherwise joins right away.
 */
private fun openAudioStage(
    model: ChatViewModel,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    joinStage: () -> Unit,
    token: State<RoomAudioStageTokenUi>,
    pendingStageJoin: MutableState<Boolean>
) {
    // The branches are checked in order. A missing token takes precedence, so the pending flag is
    // set and a refresh requested. Next, a token that can publish without mic permission asks for
    // the permission. In every other case the join runs directly, including a listen-only token
    // with no permission.
    if (!token.value.available) {
        pendingStageJoin.value = true
        model.refreshRoomAudioStageToken()
    } else if (token.value.canPublish && !hasRecordAudioPermission(context)) {
        pendingStageJoin.value = true
        launcher.launch(Manifest.permission.RECORD_AUDIO)
    } else {
        joinStage()
    }
}

/**
 * Emits nothing when isGroupChat is false, which leaves the drawer empty for one-to-one chats.
 */
@Composable
private fun ChatRoomDrawerContent(
    isGroupChat: Boolean,
    roomDirectory: RoomDirectory,
    model: ChatViewModel,
    onChatClick: (String, Boolean) -> Unit,
    onParticipantDetails: (String, String) -> Unit,
    onOpenAdminCommands: (String) -> Unit,
    onParticipantSelected: (RoomParticipant) -> Unit
) {
    if (isGroupChat) {
        ModalDrawerSheet(
            drawerContainerColor = MaterialTheme.colorScheme.surface,
            drawerTonalElevation = 2.dp
        ) {
            val dir = roomDirectory
            OccupantsDrawerContent(
                dir,
                model,
                onChatClick,
                onParticipantDetails,
                onOpenAdminCommands,
                onParticipantSelected
            )
        }
    }
}

/** Marks the chat as active. */
internal fun activateChat(model: ChatViewModel) = model.setChatActive(true)

/** Updates search query and resets active match position. */
internal fun onSearchQueryChanged(
    searchQuery: MutableState<String>,
    matchIndex: MutableIntState,
    text: String
) { searchQuery.value = text; matchIndex.intValue = 0 }

/** Jumps search focus to previous or next matching message. */
internal fun jumpToMatch(
    list: List<Int>, scope: CoroutineScope, matchIndex: MutableIntState,
    listState: LazyListState, i: Int
) {
    // Wraps in both directions: adding list.size before the modulo keeps the sum non-negative for
    // i = -1. Example: size 3, index 0, i = -1 gives (0 - 1 + 3) % 3 = 2. The list must be
    // non-empty, since size 0 makes % throw ArithmeticException.
    matchIndex.intValue = (matchIndex.intValue + i + list.size) % list.size
    scope.launch { scrollToSearchMatch(listState, list, matchIndex) }
}

/** Clears current in-chat search state. */
internal fun clearSearch(searchActive: MutableState<Boolean>, searchQuery: MutableState<String>) {
    searchActive.value = false
    searchQuery.value = ""
}

/** Exits selection mode and clears selected message IDs. */
internal fun clearSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<Long>>) {
    selectionMode.value = false
    selectedIds.value = emptySet()
}

/** Opens the in-chat search. */
internal fun openSearch(searchActive: MutableState<Boolean>) { searchActive.value = true }

/** Copies selected messages and cleans up selection UI state. */
internal fun copySelectedMessages(
    context: Context,
    messagesState: State<List<MessageUiModel>>,
    selectedState: MutableState<Set<Long>>,
    selectionState: MutableState<Boolean>
) {
    // Messages are copied in list order, not in the order they were selected, with a blank line
    // between entries. Ids selected but not present in the current list are skipped.
    val text = messagesState.value.filter { it.message.id in selectedState.value }
        .joinToString("\n\n") { messageLine(it) }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Messages", text))
    // Selection mode ends and the selection is cleared before the toast, so the copy leaves the
    // screen outside selection mode.
    selectionState.value = false; selectedState.value = emptySet()
    Toast.makeText(context, context.getString(org.zentadex.talk24.R.string.messages_copied_toast), Toast.LENGTH_SHORT).show()
}

/** Formats one message entry for clipboard copy output. */
private fun messageLine(it: MessageUiModel) =
    "${it.message.senderNickname ?: it.message.contactJid.toUsername()}: ${it.message.body}"

/** Opens the side drawer. */
internal fun openDrawer(scope: CoroutineScope, drawerState: DrawerState) { scope.launch { drawerState.open() } }

/** Navigates to the room occupants screen for the current room. */
internal fun openOccupants(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-occupants/${Uri.encode(model.contactJid)}")

/** Leaves the current MUC room, then runs the given callback. */
internal fun leaveRoomAndClose(model: ChatViewModel, onDone: () -> Unit) { model.leaveRoom(); onDone() }

/** Closes a private MUC chat, then runs the given callback. */
internal fun closePrivateChat(model: ChatViewModel, onDone: () -> Unit) { model.closeMucPrivateChat(); onDone() }

/** Opens the clear-history dialog. */
internal fun openClearHistoryDialog(state: MutableState<Boolean>) { state.value = true }

/** Opens the starred-messages sheet. */
internal fun openStarredMessages(state: MutableState<Boolean>) { state.value = true }

/** Opens the room profile for rooms, otherwise passes the contact JID to the callback. */
internal fun openProfileOrCallback(
    isRoom: Boolean, controller: NavController, model: ChatViewModel,
    onContact: (String) -> Unit, titleState: State<String>
) {
    // Rooms navigate with both the JID and the title URI-encoded, the title as a query parameter;
    // contacts go to the callback with the raw JID.
    if (isRoom) {
        val title = Uri.encode(titleState.value)
        controller.navigate("room-profile/${Uri.encode(model.contactJid)}?title=$title")
    } else onContact(model.contactJid)
}

/** Toggles pin state for the currently open chat. */
internal fun togglePin(model: ChatViewModel) = model.toggleChatPin()

/** Opens room configuration screen. */
internal fun openRoomConfig(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-config/${Uri.encode(model.contactJid)}")

/** Opens room audit screen. */
internal fun openRoomAudit(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-audit/${Uri.encode(model.contactJid)}")

/** Opens room entertainment screen. */
internal fun openRoomEntertainment(controller: NavController, model: ChatViewModel) =
    controller.navigate("room-entertainment/${Uri.encode(model.contactJid)}")

/** Blocks the current contact. */
internal fun blockContact(model: ChatViewModel) = model.blockUser(model.contactJid)

/** Unblocks the current contact. */
internal fun unblockContact(model: ChatViewModel) = model.unblockUser(model.contactJid)

/** Builds reactive scaffold slot content for the bottom bar composable. */
@Composable internal fun ChatBottomBarContent(
    model: ChatViewModel,
    isReadOnly: Boolean,
    isConnectionError: Boolean,
    settings: AppSettings,
    scrollState: ChatScrollControllerState,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    messagesSource: State<List<MessageUiModel>>,
    connectionSource: State<XmppManager.ConnectionState>,
    showErrorBannerSource: State<Boolean>,
    canBypassRestrictionSource: State<Boolean>,
    sendingSource: MutableState<Boolean>,
    showScrollToBottomSource: State<Boolean>,
    attachmentSource: MutableState<Boolean>
) {
    // Reading each State's value here, inside this composable, subscribes only
    // ChatBottomBarContent to those states, so a change recomposes the bottom bar and not its
    // caller.
    val connection = readConnectionState(connectionSource)
    val showErrorBanner = readShowErrorBanner(showErrorBannerSource)
    val canBypassRestriction = readCanBypassRestriction(canBypassRestrictionSource)
    val isSending = readSending(sendingSource)
    val gifEnabled = settings.enableGifLibrary
    val showScrollToBottom = readShowScrollToBottom(showScrollToBottomSource)
    val newMessagesCount = scrollState.newMessagesCount
    // Remembered without keys; this is correct as long as attachmentSource is the same remembered
    // holder on every composition, which ChatScreenContent supplies.
    val openAttach = remember { { setShowAttachmentSheet(attachmentSource, true) } }
    // Every mic press launches the permission request; recording begins in the launcher's result
    // callback.
    val onStartRecording = remember(micPermissionLauncher) { { value: String -> micPermissionLauncher.launch(value) } }
    val onStopRecordingClick = remember(onStopRecording) { { onStopRecording() } }
    val onCancelRecordingClick = remember(onCancelRecording) { { onCancelRecording() } }
    // The trailing Unit makes the lambda return Unit instead of the launched Job, matching the ()
    // -> Unit slot. The scroll runs in the given scope using the scroll controller state and the
    // latest messages.
    val onScrollToLatest = remember(scope, listState, messagesSource, scrollState) {
        { scope.launch { scrollToLastMessage(listState, scrollState, messagesSource) }; Unit }
    }
    ChatScaffoldBottomBar(
        model, connection, isReadOnly, showErrorBanner, isConnectionError, canBypassRestriction, isSending,
        gifEnabled, showScrollToBottom, newMessagesCount, openAttach, onStartRecording,
        onStopRecordingClick, onCancelRecordingClick, onScrollToLatest
    )
}

/**
 * Holds the chat screen's scaffold state (search, bars, floating panels) and hands ChatScreen's
 * values to ChatScreenScaffold (ChatScreenKt.kt): its top bar, ChatBottomBarContent and
 * ChatScreenBody (ChatScreenKt.2.kt) in the content slot. Changes go back through the on*Change
 * callbacks.
 */
@Composable
private fun ChatScreenContent(
    isGroupChat: Boolean,
    searchHits: List<Int>,
    isSystemNotificationChat: Boolean,
    model: ChatViewModel,
    appearance: AppSettings,
    scope: CoroutineScope,
    listState: LazyListState,
    onBack: () -> Unit,
    messages: List<MessageUiModel>,
    context: Context,
    drawerState: DrawerState,
    navController: NavController,
    onOpenAdminCommands: (String) -> Unit,
    displayTitle: String,
    onContactDetails: (String) -> Unit,
    onStartVoiceCall: () -> Unit,
    onOpenChatsClick: () -> Unit,
    onChatClick: (String, Boolean) -> Unit,
    connectionState: XmppManager.ConnectionState,
    isJoined: Boolean,
    showMenu: Boolean,
    onShowMenuChange: (Boolean) -> Unit,
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    currentHitIndex: Int,
    onCurrentHitIndexChange: (Int) -> Unit,
    isSelectionMode: Boolean,
    onSelectionModeChange: (Boolean) -> Unit,
    contactPresence: Contact?,
    lastSeenMillis: Long?,
    chatState: ChatState?,
    pinnedJids: Set<String>,
    roomDirectory: RoomDirectory,
    roomAuditAvailable: Boolean,
    contactBlocked: Boolean,
    avatarBytes: ByteArray?,
    recentChats: List<OpenChatThread>,
    selectedMessageIds: Set<Long>,
    onSelectedMessageIdsChange: (Set<Long>) -> Unit,
    onClearHistoryDialogChange: (Boolean) -> Unit,
    onStarredDialogChange: (Boolean) -> Unit,
    chatScrollState: ChatScrollControllerState,
    micPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    isChatDisabled: Boolean,
    isRecording: Boolean,
    onRecordingChange: (Boolean) -> Unit,
    showScrollToBottom: Boolean,
    onMicPermissionRationaleChange: (Boolean) -> Unit,
    onNavigate: (String) -> Unit,
    entryMessage: ChatMessage?,
    ownerBareJid: String,
    roomGameDisplayName: String,
    rememberedShowEntry: Boolean,
    onRememberedShowEntryChange: (Boolean) -> Unit,
    rememberedShowSameEntryOnce: Boolean,
    onRememberedShowSameEntryOnceChange: (Boolean) -> Unit,
    hasShownEntryOnce: Boolean,
    onHasShownEntryOnceChange: (Boolean) -> Unit,
    rememberedDismissedCurrentEntry: Boolean,
    onRememberedDismissedCurrentEntryChange: (Boolean) -> Unit,
    onJoinAudioStage: () -> Unit,
    audioStageSessionManager: AudioStageSessionManager,
    audioStageRtcState: AudioStageRtcState,
    replyingTo: ChatMessage?,
    onReplyingToChange: (ChatMessage?) -> Unit,
    highlightedMessageId: Long?,
    onHighlightedMessageIdChange: (Long?) -> Unit,
    onParticipantSelected: (RoomParticipant) -> Unit,
    editingMessage: ChatMessage?,
    onEditingMessageChange: (ChatMessage?) -> Unit,
    isNewEntry: Boolean,
    entryKey: String?,
    onLastEntryKeyChange: (String?) -> Unit,
    roomGameAvailable: Boolean,
    activeRoomGames: List<RoomGameUi>,
    activeRoomLudoGames: List<RoomLudoGameUi>,
    activeRoomTriviaRounds: List<RoomTriviaRoundUi>,
    activeRoomDrawRounds: List<RoomDrawRoundUi>,
    activeRoomSpinRounds: List<RoomSpinRoundUi>,
    activeRoomSlotRounds: List<RoomSpinRoundUi>,
    activeRoomVaultRounds: List<RoomVaultRoundUi>,
    activeRoomPoll: RoomPollUi,
    roomPollVoting: Boolean,
    roomAudioStage: RoomAudioStageUi,
    roomAudioStageToken: RoomAudioStageTokenUi
) {
    // Search visibility is local to this composable and uses plain remember, so it does not
    // survive recreation.
    val searchOpen = remember { mutableStateOf(false) }
    val messagesState = rememberUpdatedState(messages)
    val connectionSource = rememberUpdatedState(connectionState)
    // Wraps the current Error check, so the banner state updates on every connection state change.
    val showErrorBanner = rememberUpdatedState(connectionState is XmppManager.ConnectionState.Error)
    // This holder starts false and nothing in this function writes to it.
    val noBypass = remember { mutableStateOf(false) }
    // Starts at false until the upload flow emits; the value is copied into the sending holder on
    // every composition.
    val isUploading by model.isUploading.collectAsStateWithLifecycle(initialValue = false)
    val sending = remember { mutableStateOf(false) }
    sending.value = isUploading
    // The rememberUpdatedState holders keep one State instance across recompositions while their
    // values follow the latest arguments.
    val scrollButton = rememberUpdatedState(showScrollToBottom)
    val titleState = rememberUpdatedState(displayTitle)
    val attachmentSheet = remember { mutableStateOf(false) }
    // The attachment sheet is hosted by ChatAuxiliaryDialogHost behind the flag ChatScreen keeps.
    LaunchedEffect(attachmentSheet.value) {
        if (attachmentSheet.value) {
            onMicPermissionRationaleChange(true)
            attachmentSheet.value = false
        }
    }
    val playingAudioUrl = remember { mutableStateOf("") }
    val floatingVideoUrl = remember { mutableStateOf<String?>(null) }
    val pollHidden = remember { mutableStateOf(false) }
    val gameHidden = remember { mutableStateOf(false) }
    val entertainmentHidden = remember { mutableStateOf(false) }
    val audioStageHidden = remember { mutableStateOf(false) }
    // A nickname tapped in the message list opens the admin commands for that occupant.
    val adminNickname = remember { mutableStateOf<String?>(null) }
    // Restarts whenever the nickname changes. It opens admin commands for the room JID plus "/"
    // plus the nickname, then resets the value to null, so tapping the same nickname again counts
    // as a change and fires once more.
    LaunchedEffect(adminNickname.value) {
        adminNickname.value?.let { nick -> onOpenAdminCommands(model.contactJid + "/" + nick) }
        adminNickname.value = null
    }
    // Null when no last-seen time is known. Otherwise the label is followed by a relative span at
    // minute resolution, such as "5 minutes ago".
    val lastSeenText = lastSeenMillis?.let {
        stringResource(R.string.last_seen_label) + " " +
            DateUtils.getRelativeTimeSpanString(it, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
    }
    // Each selection change also sets selection mode to whether the set is non-empty, so clearing
    // the last selected message leaves selection mode.
    val selectedIds = rememberForwardingState(selectedMessageIds) { ids ->
        onSelectedMessageIdsChange(ids)
        onSelectionModeChange(ids.isNotEmpty())
    }
    // The arguments follow ChatScreenScaffold's parameter order (ChatScreenKt.kt).
    ChatScreenScaffold(
        connectionState is XmppManager.ConnectionState.Error,
        searchHits,
        isGroupChat,
        model,
        appearance,
        scope,
        listState,
        onBack,
        messagesState,
        context,
        drawerState,
        navController,
        onOpenAdminCommands,
        titleState,
        onContactDetails,
        onStartVoiceCall,
        onOpenChatsClick,
        onChatClick,
        connectionSource,
        noBypass,
        searchOpen,
        rememberForwardingState(searchQuery, onSearchQueryChange),
        rememberForwardingIntState(currentHitIndex, onCurrentHitIndexChange),
        rememberForwardingState(isSelectionMode, onSelectionModeChange),
        rememberUpdatedState(contactPresence),
        rememberUpdatedState(lastSeenText),
        rememberUpdatedState(chatState),
        rememberUpdatedState(pinnedJids),
        rememberUpdatedState(roomDirectory),
        rememberUpdatedState(roomAuditAvailable && roomDirectory.canManageRoom),
        rememberUpdatedState(contactBlocked),
        rememberUpdatedState(avatarBytes),
        rememberUpdatedState(recentChats),
        selectedIds,
        rememberForwardingState(false, onClearHistoryDialogChange),
        rememberForwardingState(false, onStarredDialogChange),
        chatScrollState,
        micPermissionLauncher,
        onStopRecording,
        onCancelRecording,
        showErrorBanner,
        sending,
        scrollButton,
        attachmentSheet,
        { url -> openImagePreview(navController, url) },
        entryMessage,
        ownerBareJid,
        roomGameDisplayName,
        playingAudioUrl,
        rememberForwardingState(highlightedMessageId, onHighlightedMessageIdChange),
        adminNickname,
        pollHidden,
        onJoinAudioStage,
        audioStageSessionManager,
        rememberUpdatedState(roomGameAvailable),
        gameHidden,
        entertainmentHidden,
        audioStageHidden,
        floatingVideoUrl,
        isGroupChat,
        if (isNewEntry && !rememberedDismissedCurrentEntry) entryKey.orEmpty() else null,
        rememberForwardingState<String?>(null) { key ->
            onRememberedDismissedCurrentEntryChange(true)
            onLastEntryKeyChange(key)
        },
        rememberUpdatedState(activeRoomGames),
        rememberUpdatedState(activeRoomLudoGames),
        rememberUpdatedState(activeRoomTriviaRounds),
        rememberUpdatedState(activeRoomDrawRounds),
        rememberUpdatedState(activeRoomSpinRounds),
        rememberUpdatedState(activeRoomSlotRounds),
        rememberUpdatedState(activeRoomVaultRounds),
        rememberUpdatedState(activeRoomPoll),
        rememberUpdatedState(!activeRoomPoll.voted && !roomPollVoting),
        rememberUpdatedState(roomAudioStage),
        rememberUpdatedState(roomAudioStageToken),
        rememberUpdatedState(audioStageRtcState)
    )
}

/**
 * A MutableState over a value ChatScreen holds: reads give the value of the last composition or
 * of the last write through it, writes also go to [onChange]. Remembered, so the scaffold's
 * remembered callbacks keep the same instance.
 */
@Composable
private fun <T> rememberForwardingState(value: T, onChange: (T) -> Unit): MutableState<T> {
    // rememberUpdatedState lets the single remembered object below always call the newest
    // onChange, although the object is created only once.
    val change = rememberUpdatedState(onChange)
    val held = remember { mutableStateOf(value) }
    // The held value follows the caller's value on each composition. A write through the object
    // changes it at once, so reads see the new value before the caller recomposes.
    if (held.value != value) held.value = value
    return remember {
        object : MutableState<T> {
            /**
             * The setter updates the held value before forwarding, and the destructured setter
             * goes through this property, so both paths forward to onChange.
             */
            override var value: T
                get() = held.value
                set(v) { held.value = v; change.value(v) }
            override fun component1(): T = value
            override fun component2(): (T) -> Unit = { this.value = it }
        }
    }
}

/** The same for the search match index, which the scaffold takes as a MutableIntState. */
@Composable
private fun rememberForwardingIntState(value: Int, onChange: (Int) -> Unit): MutableIntState {
    // Same scheme as rememberForwardingState, using an Int state holder.
    val change = rememberUpdatedState(onChange)
    val held = remember { mutableIntStateOf(value) }
    if (held.intValue != value) held.intValue = value
    return remember {
        object : MutableIntState {
            override var intValue: Int
                get() = held.intValue
                set(v) { held.intValue = v; change.value(v) }
            override fun component1(): Int = intValue
            override fun component2(): (Int) -> Unit = { this.intValue = it }
        }
    }
}

/**
 * These readers are called from ChatBottomBarContent's body, so the state reads, and the
 * recomposition they trigger, stay in that composable.
 */
private fun readConnectionState(source: State<XmppManager.ConnectionState>) = source.value
private fun readShowErrorBanner(source: State<Boolean>) = source.value
private fun readCanBypassRestriction(source: State<Boolean>) = source.value
private fun readSending(source: State<Boolean>) = source.value
private fun readShowScrollToBottom(source: State<Boolean>) = source.value
/**
 * Writes the flag that ChatScreenContent's LaunchedEffect keyed on the attachment sheet state
 * watches.
 */
private fun setShowAttachmentSheet(source: MutableState<Boolean>, show: Boolean) { source.value = show }
