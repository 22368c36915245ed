/*
 * Backs one chat screen, which may be a direct conversation, a private chat with a room occupant
 * or a group room, chosen from contactJid and isGroupChat. Most work goes to controllers built
 * here on viewModelScope. Most of them get the XmppManager, the chat address and lambdas that read
 * or write state held by this class, so every room action reports through the one roomActionStatus
 * field. Public read-only StateFlows come from XmppManager flows through stateIn with
 * WhileSubscribed(5000). Mutable flows for room tools, polls, games and the audio stage are shared
 * between the paid-tools controller and the controllers that also write them. Property
 * initializers run top to bottom, so any value captured directly rather than through a lambda must
 * be declared above its user.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.zentadex.talk24.data.KlipyMediaType
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.domain.audio.RoomAudioStageTokenUi
import org.zentadex.talk24.domain.audio.RoomAudioStageUi
import org.zentadex.talk24.domain.chat.ChatConversationKind
import org.zentadex.talk24.domain.chat.resolveChatConversationKind
import org.zentadex.talk24.domain.chat.directChatDisplayTitle
import org.zentadex.talk24.domain.chat.roomChatFallbackTitle
import org.zentadex.talk24.domain.entertainment.RoomDrawRoundUi
import org.zentadex.talk24.domain.entertainment.RoomGameUi
import org.zentadex.talk24.domain.entertainment.RoomPollArchiveUi
import org.zentadex.talk24.domain.entertainment.RoomPollUi
import org.zentadex.talk24.domain.entertainment.RoomSpinRoundUi
import org.zentadex.talk24.domain.entertainment.RoomTriviaRoundUi
import org.zentadex.talk24.domain.entertainment.RoomVaultRoundUi
import org.zentadex.talk24.domain.media.YouTubeSearchResultUi
import org.zentadex.talk24.domain.room.RecentRoomVisitorUi
import org.zentadex.talk24.domain.room.RoomDeviceBanUi
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.audio.RoomAudioStageController
import org.zentadex.talk24.ui.call.VoiceCallCoordinator
import org.zentadex.talk24.ui.call.VoiceCallUi
import org.zentadex.talk24.ui.call.controllers.ChatVoiceCallController
import org.zentadex.talk24.ui.call.controllers.ChatVoiceCallFallbackController
import org.zentadex.talk24.ui.chat.controllers.ChatComposerController
import org.zentadex.talk24.ui.chat.controllers.ChatConversationActionsController
import org.zentadex.talk24.ui.chat.controllers.ChatHistoryController
import org.zentadex.talk24.ui.chat.controllers.ChatLastSeenController
import org.zentadex.talk24.ui.chat.controllers.ChatSessionController
import org.zentadex.talk24.ui.chat.mappers.ChatMessageUiMapper
import org.zentadex.talk24.ui.chat.models.MessageUiModel
import org.zentadex.talk24.ui.entertainment.controllers.RoomDrawController
import org.zentadex.talk24.ui.entertainment.controllers.RoomEntertainmentBackendController
import org.zentadex.talk24.ui.entertainment.controllers.RoomEntertainmentRealtimeController
import org.zentadex.talk24.ui.entertainment.controllers.RoomEntertainmentRefreshController
import org.zentadex.talk24.ui.entertainment.controllers.RoomEntertainmentStateStore
import org.zentadex.talk24.ui.entertainment.controllers.RoomLudoController
import org.zentadex.talk24.ui.entertainment.controllers.RoomPollController
import org.zentadex.talk24.ui.entertainment.controllers.RoomSlotController
import org.zentadex.talk24.ui.entertainment.controllers.RoomSpinController
import org.zentadex.talk24.ui.entertainment.controllers.RoomTicTacToeController
import org.zentadex.talk24.ui.entertainment.controllers.RoomTriviaController
import org.zentadex.talk24.ui.entertainment.controllers.RoomVaultController
import org.zentadex.talk24.ui.entertainment.core.RoomActivityCloseTracker
import org.zentadex.talk24.ui.entertainment.core.RoomEntertainmentRules
import org.zentadex.talk24.ui.entertainment.core.parseRoomDrawLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomDrawScoreLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomGameLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomGameScoreLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomLudoLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomLudoScoreLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomSlotLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomSlotScoreLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomSpinLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomSpinScoreLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomTriviaLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomTriviaScoreLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomVaultLine
import org.zentadex.talk24.ui.entertainment.core.parseRoomVaultScoreLine
import org.zentadex.talk24.ui.media.controllers.ChatKlipySearchController
import org.zentadex.talk24.ui.media.controllers.ChatYouTubeSearchController
import org.zentadex.talk24.ui.room.controllers.RoomAuditAvailabilityController
import org.zentadex.talk24.ui.room.controllers.RoomBooleanActionExecutor
import org.zentadex.talk24.ui.room.controllers.RoomCommandTarget
import org.zentadex.talk24.ui.room.controllers.RoomConfigController
import org.zentadex.talk24.ui.room.controllers.RoomDeviceGuardController
import org.zentadex.talk24.ui.room.controllers.RoomModerationController
import org.zentadex.talk24.ui.room.controllers.RoomPaidToolsController
import org.zentadex.talk24.ui.room.controllers.isRoomPrivateChatDisabled
import org.zentadex.talk24.ui.room.controllers.RoomSubjectController
import org.zentadex.talk24.ui.room.controllers.resolveRoomCommandTarget
import org.zentadex.talk24.util.formValues

/**
 * Takes the chat address, whether it is a group room, and an optional call coordinator. When the
 * coordinator is null, call state and call errors come from the local fallback flows declared
 * below instead.
 */
class ChatViewModel(
    val xmppManager: XmppManager,
    val contactJid: String,
    val isGroupChat: Boolean = false,
    private val voiceCallCoordinator: VoiceCallCoordinator? = null
) : ViewModel() {
    /**
     * Entry point for room activity events, called by the init subscription and usable directly
     * with a blank activityId and false isResult. It passes both values to the realtime
     * controller, which was built with refresh lambdas for every activity's active list and
     * scoreboard.
     */
    fun refreshRoomEntertainmentRealtimeState(activityId: String = "", isResult: Boolean = false) {
        // Direct and room-private chats have no room activities, so nothing is refreshed for them.
        if (!isGroupChat) return
        roomEntertainmentRealtimeController.refreshForEvent(activityId, isResult)
    }

    /**
     * Shared by the entertainment refresh controller, every game controller and
     * refreshActiveRoomLudoGames. It records closed activities, so refreshed lists can leave them
     * out; refreshActiveRoomLudoGames does this with isLudoGameClosed.
     */
    private val roomActivityCloseTracker = RoomActivityCloseTracker()
    /**
     * Holds both the writable flows handed to controllers and the read-only views exposed as
     * public properties. The game controllers, the backend and realtime controllers and the
     * paid-tools controller all write into this one store, so any of them can replace a list
     * another one set.
     */
    private val roomEntertainmentState = RoomEntertainmentStateStore()
    /**
     * Used only inside uiMessages, where it turns stored messages plus the current settings into
     * display models.
     */
    private val messageUiMapper = ChatMessageUiMapper()
    /**
     * Klipy GIF and sticker searches run in viewModelScope, so a pending search stops when the
     * ViewModel is cleared.
     */
    private val klipySearchController = ChatKlipySearchController(
        scope = viewModelScope,
        gifRepository = xmppManager.getGifRepository()
    )
    fun searchKlipy(type: KlipyMediaType, query: String, loadMore: Boolean = false) = klipySearchController.search(type, query, loadMore)
    fun searchGifs(query: String, loadMore: Boolean = false) = klipySearchController.searchGifs(query, loadMore)
    /**
     * These result and progress properties are getters, so each read returns the controller's
     * current flow rather than a value captured at construction.
     */
    val gifResults get() = klipySearchController.gifResults
    val stickerResults get() = klipySearchController.stickerResults
    val isSearchingGifs get() = klipySearchController.isSearchingGifs
    val isSearchingStickers get() = klipySearchController.isSearchingStickers
    /**
     * Only a scope is passed. The composer starts searches through searchYouTubeCommand, and
     * sendYouTubeResult clears the results before sending.
     */
    private val youTubeSearchController = ChatYouTubeSearchController(viewModelScope)
    val youtubeSearchResults get() = youTubeSearchController.results
    val youtubeSearchQuery get() = youTubeSearchController.query
    val youtubeSearchError get() = youTubeSearchController.errorCode
    val isSearchingYouTube get() = youTubeSearchController.isSearching
    /**
     * Used by setChatActive and refreshRoomDirectory, and told to clear the active flag in
     * onCleared.
     */
    private val chatSessionController = ChatSessionController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat
    )
    /**
     * Boolean room actions report through the same roomActionStatus field as the other room
     * controllers, so the screen shows whichever action finished last.
     */
    private val roomBooleanActionExecutor = RoomBooleanActionExecutor(
        scope = viewModelScope,
        setStatus = { roomActionStatus = it }
    )
    /**
     * Receives the executor declared just above, which must already exist when this initializer
     * runs. Kicks, bans, role changes, nickname changes, invites and room destruction all pass
     * through here.
     */
    private val roomModerationController = RoomModerationController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        booleanActionExecutor = roomBooleanActionExecutor
    )
    /**
     * Subject updates report their outcome through roomActionStatus, like the moderation actions.
     */
    private val roomSubjectController = RoomSubjectController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        setStatus = { roomActionStatus = it }
    )
    /**
     * commandHostProvider is a lambda, so the command host is worked out again from contactJid
     * each time a refresh runs, not fixed here.
     */
    private val roomEntertainmentRefreshController = RoomEntertainmentRefreshController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        closeTracker = roomActivityCloseTracker
    )

    /**
     * Set by the entryMessages collector in init and cleared, together with lastEntryMessageHash,
     * by the history controller's reset lambda. Being internal, other code in the same module can
     * read or reset it too.
     */
    internal val _activeEntryMessage = MutableStateFlow<ChatMessage?>(null)
    val activeEntryMessage: StateFlow<ChatMessage?> = _activeEntryMessage.asStateFlow()
    /**
     * Holds message.id.toInt() of the last shown entry message, so only the low 32 bits of the id
     * are kept. A reset writes 0.
     */
    internal var lastEntryMessageHash: Int = 0
    /**
     * Exposed through voiceCall only when voiceCallCoordinator is null; the fallback controller
     * writes call state into it.
     */
    private val _voiceCallFallback = MutableStateFlow(VoiceCallUi())
    /**
     * extraBufferCapacity 8 lets up to eight errors queue for slow collectors before an emitter
     * has to suspend. With no collector and no replay, emitted errors are not kept.
     */
    private val _voiceCallErrorFallback = MutableSharedFlow<String>(extraBufferCapacity = 8)
    private val voiceCallFallbackController = ChatVoiceCallFallbackController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        activeCall = _voiceCallFallback,
        errors = _voiceCallErrorFallback
    )
    /**
     * canStartCall is a lambda, so it reads isMucPrivateChat and isSystemNotificationChat when
     * invoked, even though they are declared further down. Calls are allowed only in chats that
     * are neither rooms, room-private chats nor system notification chats.
     */
    private val chatVoiceCallController = ChatVoiceCallController(
        contactJid = contactJid,
        canStartCall = { !isGroupChat && !isMucPrivateChat && !isSystemNotificationChat },
        voiceCallCoordinator = voiceCallCoordinator,
        fallbackController = voiceCallFallbackController
    )
    /**
     * The coordinator tracks calls for the whole app, and this map keeps a call only when its
     * other party matches contactJid, ignoring case. An incoming call compares the caller and an
     * outgoing one the callee. A call with anyone else becomes an empty VoiceCallUi, so this
     * screen shows no call.
     */
    val voiceCall: StateFlow<VoiceCallUi> = voiceCallCoordinator?.activeCall
        ?.map { callState ->
            if ((if (callState.incoming) callState.caller else callState.callee).equals(contactJid, ignoreCase = true)) callState else VoiceCallUi()
        }
        ?.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), VoiceCallUi())
        ?: _voiceCallFallback.asStateFlow()
    /**
     * Unlike voiceCall, nothing is filtered here: with a coordinator, every error it emits reaches
     * this screen, whichever contact it concerns.
     */
    val voiceCallError: SharedFlow<String> = voiceCallCoordinator?.errors
        ?: _voiceCallErrorFallback.asSharedFlow()
    /**
     * Must stay above chatConversationActionsController, lastSeenController and the other
     * initializers that read isMucPrivateChat or isSystemNotificationChat as plain values. Placed
     * below them, those initializers would read the default false.
     */
    val conversationKind = resolveChatConversationKind(contactJid, isGroupChat)
    val isSystemNotificationChat = conversationKind == ChatConversationKind.SystemNotification
    val isMucPrivateChat = conversationKind == ChatConversationKind.RoomPrivate
    /**
     * Start, accept, decline, end, clear and status refresh all go to one call controller, which
     * was given both the coordinator and the fallback controller.
     */
    fun startVoiceCall() = chatVoiceCallController.start()

    fun acceptVoiceCall() = chatVoiceCallController.accept()

    /** Starts the call session for a video call; ChatScreen asks for the camera first. */
    fun startVideoCall() = chatVoiceCallController.start()

    fun declineVoiceCall() = chatVoiceCallController.decline()

    fun endVoiceCall() = chatVoiceCallController.end()

    fun clearVoiceCall() = chatVoiceCallController.clear()

    fun refreshVoiceCallStatus() = chatVoiceCallController.refreshStatus()

    /**
     * isMucPrivateChat is passed by value, so this controller must be declared after
     * conversationKind and isMucPrivateChat.
     */
    private val chatConversationActionsController = ChatConversationActionsController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isMucPrivateChat = isMucPrivateChat
    )
    /**
     * Both the blocked entries and contactJid are lowercased before comparing, so a blocked "Bob"
     * matches a chat opened as "bob". The lowercased list is rebuilt on every emission of
     * blockedJids.
     */
    val isBlocked: StateFlow<Boolean> = xmppManager.blockedJids
        .map { blocked -> blocked.map { it.lowercase() }.contains(contactJid.lowercase()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    /**
     * For a room-private chat the room is everything before the first "/", so "lobby/alice" gives
     * "lobby". A group chat is its own room, and a direct chat has none.
     */
    val parentRoomJid: String? = when {
        isMucPrivateChat -> contactJid.substringBefore("/")
        isGroupChat -> contactJid
        else -> null
    }
    /**
     * With no parent room, a fixed empty directory is used that never emits again, so anything
     * mapped from it keeps its first value.
     */
    val roomDirectory: StateFlow<RoomDirectory> = if (parentRoomJid != null) {
        xmppManager.getRoomDirectoryFlow(parentRoomJid)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), RoomDirectory())
    } else {
        MutableStateFlow(RoomDirectory())
    }
    /**
     * Room titles follow the live directory. A direct chat's title is computed once, when the
     * ViewModel is built.
     */
    val displayTitle: StateFlow<String> = when {
        isMucPrivateChat -> {
            // substringAfter and substringBefore split at the first "/", so "lobby/al/ice" gives
            // room "lobby" and nick "al/ice". With no "/" at all, both return the whole
            // contactJid.
            val occupantNick = contactJid.substringAfter("/")
            val parentRoomJidLocal = contactJid.substringBefore("/")
            // Tries four sources in order: the participant whose nickname equals the occupant
            // nick, the participant whose fullJid equals contactJid, a non-blank room name, and
            // the fallback title for the room part. Until the directory emits, the title is the
            // fallback for the full contactJid, not for the room part.
            roomDirectory.map { directory ->
                directory.participants.find { it.nickname == occupantNick }?.nickname
                    ?: directory.participants.find { it.fullJid == contactJid }?.nickname
                    ?: directory.roomName?.takeIf { it.isNotBlank() }
                    ?: roomChatFallbackTitle(parentRoomJidLocal)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), roomChatFallbackTitle(contactJid))
        }
        // A null room name and a blank one both fall back to roomChatFallbackTitle(contactJid).
        isGroupChat -> roomDirectory.map { directory ->
            directory.roomName.orEmpty().ifBlank { roomChatFallbackTitle(contactJid) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), roomChatFallbackTitle(contactJid))
        else -> MutableStateFlow(directChatDisplayTitle(contactJid))
    }
    /**
     * Presence is looked up only for plain direct chats. Rooms, room-private chats and system
     * notification chats get a fixed null.
     */
    val contactPresence: StateFlow<Contact?> =
        if (!isGroupChat && !isMucPrivateChat && !isSystemNotificationChat) {
            xmppManager.getContactFlow(contactJid)
                .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
        } else {
            MutableStateFlow<Contact?>(null)
        }
    /**
     * enabled uses the same direct-chat test as contactPresence, so last-seen tracking and
     * presence cover exactly the same chats.
     */
    private val lastSeenController = ChatLastSeenController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        contactPresence = contactPresence,
        enabled = !isGroupChat && !isMucPrivateChat && !isSystemNotificationChat
    )
    val lastSeenMillis: StateFlow<Long?> = lastSeenController.lastSeenMillis
    /**
     * Only room-private chats can be disabled. combine emits only after both the directory and the
     * occupant flow have emitted once, then re-evaluates whenever either emits.
     */
    val isChatDisabled: StateFlow<Boolean> = if (isMucPrivateChat && parentRoomJid != null) {
        combine(
            roomDirectory,
            xmppManager.getOccupantsFlow(parentRoomJid)
        ) { directory, occupants ->
            isRoomPrivateChatDisabled(directory, occupants, contactJid)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    } else {
        MutableStateFlow(false)
    }

    /**
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
     * stops, so a short gap such as a configuration change does not restart it. The other stateIn
     * calls in this class behave the same.
     */
    val messages = xmppManager.getMessages(contactJid, isGroupChat)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val starredMessages = xmppManager.getStarredMessages(contactJid)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Remaps the whole list whenever the messages or the settings change. flowOn runs the combine
     * and the mapping on Dispatchers.Default instead of the collector's thread. messages must be
     * declared above, because this initializer reads it at construction.
     */
    val uiMessages: StateFlow<List<MessageUiModel>> = combine(
        messages,
        xmppManager.settingsRepository.settingsFlow
    ) { list, settings ->
        messageUiMapper.map(list, settings)
    }
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Rooms report a fixed active state; only direct chats follow the contact's chat-state
     * updates.
     */
    val chatState = if (isGroupChat) {
        MutableStateFlow(ChatState.active)
    } else {
        xmppManager.getChatStateFlow(contactJid)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ChatState.active)
    }

    /**
     * Compose state that the composer reads and writes through getMessageText and setMessageText.
     * sendYouTubeResult also writes it just before sending.
     */
    var messageText by mutableStateOf("")
    /**
     * One status slot written by many room controllers and by the game methods below. It holds
     * keys such as "ok_room_game", "err_room_game" and "err_room_game_conflict", and each write
     * replaces the previous one.
     */
    var roomActionStatus by mutableStateOf<String?>(null)

    /**
     * Text and reply state are reached through lambdas, so the composer always sees current
     * Compose values. replyingTo is declared further down, but it is read only when a lambda runs.
     */
    private val chatComposerController = ChatComposerController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        getMessageText = { messageText },
        setMessageText = { messageText = it },
        getReplyingTo = { replyingTo },
        setReplyingTo = { replyingTo = it },
        searchYouTube = ::searchYouTubeCommand
    )
    /**
     * uiMessagesProvider returns the latest mapped list at call time. The reset lambda clears the
     * entry message and its hash together, so the two never disagree after a reset.
     */
    private val chatHistoryController = ChatHistoryController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        uiMessagesProvider = { uiMessages.value },
        resetActiveEntryMessage = {
            _activeEntryMessage.value = null
            lastEntryMessageHash = 0
        },
        setStatus = { roomActionStatus = it }
    )
    /**
     * The private setter means only this class, through the config controller's setRoomConfigForm
     * lambda, can replace the form. The UI sees changes through Compose state.
     */
    var roomConfigForm by mutableStateOf<DataForm?>(null)
        private set
    /**
     * isJoinedProvider reads isJoined, which is declared further down. That works because the
     * lambda is evaluated only when the controller calls it, after construction.
     */
    private val roomConfigController = RoomConfigController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        isJoinedProvider = { isJoined.value },
        getRoomConfigForm = { roomConfigForm },
        setRoomConfigForm = { roomConfigForm = it },
        setStatus = { roomActionStatus = it }
    )
    /**
     * Written by the audit availability controller through the flow passed as available.
     */
    private val _roomAuditAvailable = MutableStateFlow(false)
    val roomAuditAvailable = _roomAuditAvailable.asStateFlow()
    /**
     * setChecking writes isCheckingRoomAudit, which is declared after this controller, so the
     * lambda must not run during construction.
     */
    private val roomAuditAvailabilityController = RoomAuditAvailabilityController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        roomDirectory = roomDirectory,
        commandTargetProvider = ::roomCommandTarget,
        available = _roomAuditAvailable,
        setChecking = { isCheckingRoomAudit = it }
    )
    var isCheckingRoomAudit by mutableStateOf(false)
        private set

    /**
     * Written by the paid-tools controller, which also receives the device-ban, visitor and poll
     * flows below.
     */
    private val _roomDeviceBanAvailable = MutableStateFlow(false)
    val roomDeviceBanAvailable = _roomDeviceBanAvailable.asStateFlow()

    private val _roomDeviceBans = MutableStateFlow<List<RoomDeviceBanUi>>(emptyList())
    val roomDeviceBans = _roomDeviceBans.asStateFlow()

    private val _roomVisitorsAvailable = MutableStateFlow(false)
    val roomVisitorsAvailable = _roomVisitorsAvailable.asStateFlow()

    private val _recentRoomVisitors = MutableStateFlow<List<RecentRoomVisitorUi>>(emptyList())
    val recentRoomVisitors = _recentRoomVisitors.asStateFlow()
    /**
     * Shares _recentRoomVisitors and _roomDeviceBans with the paid-tools controller, so either one
     * may replace these lists.
     */
    private val roomDeviceGuardController = RoomDeviceGuardController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        commandHostProvider = { roomCommandTarget().commandHost },
        setStatus = { roomActionStatus = it },
        recentVisitors = _recentRoomVisitors,
        deviceBans = _roomDeviceBans
    )

    private val _roomPollAvailable = MutableStateFlow(false)
    val roomPollAvailable = _roomPollAvailable.asStateFlow()

    private val _activeRoomPoll = MutableStateFlow(RoomPollUi())
    val activeRoomPoll = _activeRoomPoll.asStateFlow()

    private val _roomPollArchive = MutableStateFlow<List<RoomPollArchiveUi>>(emptyList())
    val roomPollArchive = _roomPollArchive.asStateFlow()

    /**
     * voteRoomPoll refuses a new vote while this is true. The poll controller writes it through
     * its voting parameter.
     */
    private val _roomPollVoting = MutableStateFlow(false)
    val roomPollVoting = _roomPollVoting.asStateFlow()
    /**
     * Writes the active poll and the archive, which the paid-tools controller also writes.
     */
    private val roomPollController = RoomPollController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        setStatus = { roomActionStatus = it },
        activePoll = _activeRoomPoll,
        archive = _roomPollArchive,
        voting = _roomPollVoting
    )

    /**
     * Read-only views of the shared entertainment store. The matching Mutable flows are the ones
     * handed to controllers.
     */
    val roomGameAvailable = roomEntertainmentState.roomGameAvailable
    val activeRoomGames = roomEntertainmentState.activeRoomGames
    val roomGameScores = roomEntertainmentState.roomGameScores
    val platformGameScores = roomEntertainmentState.platformGameScores
    /**
     * canStart checks for a conflicting live game before starting. refreshScores reloads both the
     * room and the platform tic-tac-toe scoreboards, and activeGames is also written by the
     * paid-tools controller.
     */
    private val roomTicTacToeController = RoomTicTacToeController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("tictactoe") },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = {
            refreshRoomGameScores()
            refreshPlatformGameScores()
        },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeGames = roomEntertainmentState.activeRoomGamesMutable
    )
    val roomEntertainmentActivityScores = roomEntertainmentState.roomEntertainmentActivityScores
    val platformEntertainmentActivityScores = roomEntertainmentState.platformEntertainmentActivityScores
    val activeRoomLudoGames = roomEntertainmentState.activeRoomLudoGames
    val roomLudoScores = roomEntertainmentState.roomLudoScores
    val platformLudoScores = roomEntertainmentState.platformLudoScores
    /**
     * Gets two hooks the other game controllers lack: refreshActive for the throttled active-game
     * refresh below, and clearActiveRefreshJob to cancel a refresh that is still running.
     */
    private val roomLudoController = RoomLudoController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("ludo_wheel") },
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = { refreshRoomLudoScores() },
        refreshActive = { refreshActiveRoomLudoGames() },
        clearActiveRefreshJob = { clearActiveRoomLudoRefreshJob() },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeGames = roomEntertainmentState.activeRoomLudoGamesMutable
    )
    val activeRoomTriviaRounds = roomEntertainmentState.activeRoomTriviaRounds
    val roomTriviaScores = roomEntertainmentState.roomTriviaScores
    val platformTriviaScores = roomEntertainmentState.platformTriviaScores
    /**
     * Wired like the draw, spin, vault and slot controllers below: an activity id for the conflict
     * check, backend-status refresh in both the launching and the host-taking suspending forms,
     * its own scoreboard refresh, and its active-rounds flow.
     */
    private val roomTriviaController = RoomTriviaController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("trivia_rush") },
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = { refreshRoomTriviaScores() },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeRounds = roomEntertainmentState.activeRoomTriviaRoundsMutable
    )
    val activeRoomDrawRounds = roomEntertainmentState.activeRoomDrawRounds
    val roomDrawScores = roomEntertainmentState.roomDrawScores
    val platformDrawScores = roomEntertainmentState.platformDrawScores
    private val roomDrawController = RoomDrawController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("draw_guess") },
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = { refreshRoomDrawScores() },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeRounds = roomEntertainmentState.activeRoomDrawRoundsMutable
    )
    val activeRoomSpinRounds = roomEntertainmentState.activeRoomSpinRounds
    val roomSpinScores = roomEntertainmentState.roomSpinScores
    val platformSpinScores = roomEntertainmentState.platformSpinScores
    private val roomSpinController = RoomSpinController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("spin_bottle") },
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = { refreshRoomSpinScores() },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeRounds = roomEntertainmentState.activeRoomSpinRoundsMutable
    )
    val activeRoomVaultRounds = roomEntertainmentState.activeRoomVaultRounds
    val roomVaultScores = roomEntertainmentState.roomVaultScores
    val platformVaultScores = roomEntertainmentState.platformVaultScores
    private val roomVaultController = RoomVaultController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("vault_hunt") },
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = { refreshRoomVaultScores() },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeRounds = roomEntertainmentState.activeRoomVaultRoundsMutable
    )
    val activeRoomSlotRounds = roomEntertainmentState.activeRoomSlotRounds
    val lastRoomSlotResult = roomEntertainmentState.lastRoomSlotResult
    val roomSlotScores = roomEntertainmentState.roomSlotScores
    val platformSlotScores = roomEntertainmentState.platformSlotScores
    /**
     * Also receives lastRoomSlotResultMutable; no other game controller is given a last-result
     * flow.
     */
    private val roomSlotController = RoomSlotController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        canStart = { canStartRoomGameActivity("slot_777") },
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshBackendStatusNow = { refreshRoomEntertainmentBackendStatus(it) },
        refreshScores = { refreshRoomSlotScores() },
        closeTracker = roomActivityCloseTracker,
        setStatus = { roomActionStatus = it },
        activeRounds = roomEntertainmentState.activeRoomSlotRoundsMutable,
        lastResult = roomEntertainmentState.lastRoomSlotResultMutable
    )

    /**
     * Written by the audio-stage controller and also by the paid-tools controller through its
     * audioStage parameter.
     */
    private val _roomAudioStage = MutableStateFlow(RoomAudioStageUi())
    val roomAudioStage = _roomAudioStage.asStateFlow()

    private val _roomAudioStageToken = MutableStateFlow(RoomAudioStageTokenUi())
    val roomAudioStageToken = _roomAudioStageToken.asStateFlow()
    /**
     * currentBareJidProvider asks XmppManager for the owner JID on each call, so the account is
     * read when needed rather than fixed here.
     */
    private val roomAudioStageController = RoomAudioStageController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        commandHostProvider = { roomCommandTarget().commandHost },
        currentBareJidProvider = { xmppManager.getOwnerJid() },
        setStatus = { roomActionStatus = it },
        stage = _roomAudioStage,
        token = _roomAudioStageToken
    )

    val roomEntertainmentBackendStatuses = roomEntertainmentState.roomEntertainmentBackendStatuses

    val roomEntertainmentBackendModules = roomEntertainmentState.roomEntertainmentBackendModules

    /**
     * Writes backend statuses and module lists into the shared store. The realtime controller and
     * the paid-tools controller receive the same statuses flow.
     */
    private val roomEntertainmentBackendController = RoomEntertainmentBackendController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        statuses = roomEntertainmentState.roomEntertainmentBackendStatusesMutable,
        modules = roomEntertainmentState.roomEntertainmentBackendModulesMutable
    )
    /**
     * Gets one refresh lambda per activity for active lists and for scores. The lambdas call the
     * public methods of this class, so any group-chat guard inside those methods still applies.
     */
    private val roomEntertainmentRealtimeController = RoomEntertainmentRealtimeController(
        scope = viewModelScope,
        backendStatuses = roomEntertainmentState.roomEntertainmentBackendStatusesMutable,
        refreshBackendStatus = { refreshRoomEntertainmentBackendStatus() },
        refreshActiveTicTacToe = { refreshActiveRoomGames() },
        refreshTicTacToeScores = { refreshRoomGameScores() },
        refreshActiveLudo = { refreshActiveRoomLudoGames() },
        refreshLudoScores = { refreshRoomLudoScores() },
        refreshActiveTrivia = { refreshActiveRoomTriviaRounds() },
        refreshTriviaScores = { refreshRoomTriviaScores() },
        refreshActiveDraw = { refreshActiveRoomDrawRounds() },
        refreshDrawScores = { refreshRoomDrawScores() },
        refreshActiveSpin = { refreshActiveRoomSpinRounds() },
        refreshSpinScores = { refreshRoomSpinScores() },
        refreshActiveSlot = { refreshActiveRoomSlotRounds() },
        refreshSlotScores = { refreshRoomSlotScores() },
        refreshActiveVault = { refreshActiveRoomVaultRounds() },
        refreshVaultScores = { refreshRoomVaultScores() }
    )
    /**
     * Receives most room-tool flows plus a refresh lambda for each. It can write the values
     * directly or call back into this class to reload them.
     */
    private val roomPaidToolsController = RoomPaidToolsController(
        scope = viewModelScope,
        xmppManager = xmppManager,
        contactJid = contactJid,
        isGroupChat = isGroupChat,
        commandTargetProvider = { roomCommandTarget() },
        deviceBanAvailable = _roomDeviceBanAvailable,
        roomDeviceBans = _roomDeviceBans,
        visitorsAvailable = _roomVisitorsAvailable,
        recentVisitors = _recentRoomVisitors,
        pollAvailable = _roomPollAvailable,
        activePoll = _activeRoomPoll,
        pollArchive = _roomPollArchive,
        gameAvailable = roomEntertainmentState.roomGameAvailableMutable,
        activeGames = roomEntertainmentState.activeRoomGamesMutable,
        roomGameScores = roomEntertainmentState.roomGameScoresMutable,
        platformGameScores = roomEntertainmentState.platformGameScoresMutable,
        audioStage = _roomAudioStage,
        entertainmentStatuses = roomEntertainmentState.roomEntertainmentBackendStatusesMutable,
        refreshRoomDeviceBans = { refreshRoomDeviceBans() },
        refreshRecentVisitors = { refreshRecentRoomVisitors() },
        refreshActivePoll = { refreshActiveRoomPoll() },
        refreshPollArchive = { refreshRoomPollArchive() },
        refreshActiveGames = { refreshActiveRoomGames() },
        refreshRoomGameScores = { refreshRoomGameScores() },
        refreshPlatformGameScores = { refreshPlatformGameScores() },
        refreshAudioStage = { refreshRoomAudioStage() },
        refreshEntertainmentStatusNow = { refreshRoomEntertainmentBackendStatus(it) }
    )
    /**
     * Recomputed from contactJid on every call; all the providers above call it only when they
     * need a host or target.
     */
    private fun roomCommandTarget(): RoomCommandTarget = resolveRoomCommandTarget(contactJid)
    fun refreshRoomAuditAvailability() = roomAuditAvailabilityController.refresh()

    fun refreshRoomPaidTools() = roomPaidToolsController.refresh()

    fun fetchRoomConfig() = roomConfigController.fetchConfig()

    /**
     * The answers map each form field name to its list of values.
     */
    fun submitRoomConfig(answers: Map<String, List<String>>) =
        roomConfigController.submitConfig(answers)

    fun setPrimaryOwner(ownerJid: String) = roomConfigController.setPrimaryOwner(ownerJid)
    fun setRoomAvatarUrl(avatarUrl: String) = roomConfigController.setRoomAvatarUrl(avatarUrl)

    /**
     * It matches joined room JIDs ignoring case, and direct chats always count as joined.
     */
    val isJoined = if (isGroupChat) {
        xmppManager.joinedRoomsJids
            .map { joinedRooms -> joinedRooms.any { it.equals(contactJid, ignoreCase = true) } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)
    } else {
        MutableStateFlow(true)
    }

    /**
     * Suspends until XmppManager finishes the upload and returns its string result. It does not go
     * through the composer as sendFile does.
     */
    suspend fun uploadFile(file: File): String = xmppManager.uploadFile(file)

    fun sendMessage() = chatComposerController.sendMessage()
    fun clearYouTubeSearch() = youTubeSearchController.clear()

    /**
     * Order matters: the URL must be in messageText before sendMessage, because the composer reads
     * the text through getMessageText when it sends.
     */
    fun sendYouTubeResult(result: YouTubeSearchResultUi) {
        clearYouTubeSearch()
        messageText = result.url
        sendMessage()
    }

    private fun searchYouTubeCommand(query: String) = youTubeSearchController.search(query)

    /**
     * Messages with an id of zero or below are skipped. For the rest, the new value is the inverse
     * of isStarred on the passed message, not a value read again from storage.
     */
    fun toggleMessageStar(message: ChatMessage) {
        if (message.id <= 0L) {
            return
        }
        viewModelScope.launch {
            xmppManager.setMessageStarred(message.id, !message.isStarred)
        }
    }

    fun sendFile(file: File) = chatComposerController.sendFile(file)

    /**
     * Read and written by the composer through getReplyingTo and setReplyingTo.
     */
    var replyingTo by mutableStateOf<org.zentadex.talk24.model.ChatMessage?>(null)

    fun onTextChanged(text: String) = chatComposerController.onTextChanged(text)
    fun onNicknameMention(nickname: String) = chatComposerController.mentionNickname(nickname)

    /**
     * Passed through without stateIn, unlike the flows around it.
     */
    val isUploading = xmppManager.isUploading

    val recentChats = xmppManager.openChatsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val pinnedJids = xmppManager.pinnedJids
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())

    /**
     * getAvatar runs once each time the upstream starts. After five seconds without collectors, a
     * new collector fetches again. The value stays null until the first fetch returns.
     */
    val avatarBytes = flow {
        emit(xmppManager.getAvatar(contactJid))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * These collectors run in viewModelScope and stop with it.
     */
    init {
        viewModelScope.launch {
            // Entry messages for other chats are dropped, ignoring case. A blank body is ignored,
            // so it neither replaces nor clears a message already shown.
            xmppManager.entryMessages
                .filter { it.contactJid.equals(contactJid, ignoreCase = true) }
                .collect { message ->
                    if (message.body.isNotBlank()) {
                        _activeEntryMessage.value = message
                        lastEntryMessageHash = message.id.toInt()
                    }
                }
        }
        // Audio-stage and activity events are collected only in group chats. Each audio event for
        // this room reloads the whole stage.
        if (isGroupChat) {
            viewModelScope.launch {
                xmppManager.roomAudioStageEvents
                    .filter { it.equals(contactJid, ignoreCase = true) }
                    .collect { refreshRoomAudioStage() }
            }
            // An event's activityId and result flag are passed on.
            viewModelScope.launch {
                xmppManager.roomEntertainmentActivityEvents
                    .filter { it.roomJid.equals(contactJid, ignoreCase = true) }
                    .collect { event ->
                        refreshRoomEntertainmentRealtimeState(event.activityId, event.isResult)
                    }
            }
        }
    }

    /**
     * Marks this chat as active or inactive through the session controller; onCleared clears the
     * flag separately.
     */
    fun setChatActive(active: Boolean) = chatSessionController.setActive(active)

    fun refreshRoomDirectory() = chatSessionController.refreshRoomDirectory()

    /**
     * Non-group chats clear all backend statuses instead of querying. Group chats refresh them on
     * the room's command host.
     */
    fun refreshRoomEntertainmentBackendStatus() {
        if (!isGroupChat) {
            roomEntertainmentBackendController.clearAll()
            return
        }
        roomEntertainmentBackendController.refreshAll(roomCommandTarget().commandHost)
    }

    /**
     * Same split for the module list: cleared outside rooms, refreshed on the command host inside
     * them.
     */
    fun refreshEntertainmentBackendModules() {
        if (!isGroupChat) {
            roomEntertainmentBackendController.clearModules()
            return
        }
        roomEntertainmentBackendController.refreshModules(roomCommandTarget().commandHost)
    }

    /**
     * Runs in the caller's coroutine. These private overloads share names with the public
     * launchers, so a call with a host argument, such as refreshRoomEntertainmentBackendStatus(it)
     * in the controller lambdas, resolves here. A call without one resolves to the public version.
     */
    private suspend fun refreshEntertainmentBackendModules(commandHost: String) {
        roomEntertainmentBackendController.refreshModulesNow(commandHost)
    }

    private suspend fun refreshRoomEntertainmentBackendStatus(commandHost: String) {
        roomEntertainmentBackendController.refreshStatusNow(commandHost)
    }

    /**
     * Each audio-stage action below returns early outside group chats before reaching the
     * controller.
     */
    fun refreshRoomAudioStage() {
        if (!isGroupChat) return
        roomAudioStageController.refreshStatus()
    }

    fun refreshRoomAudioStageToken() {
        if (!isGroupChat) return
        roomAudioStageController.refreshToken()
    }

    /**
     * Unlike the other audio-stage methods, clearing the token has no group-chat guard.
     */
    fun clearRoomAudioStageToken() = roomAudioStageController.clearToken()

    fun saveRoomAudioStage(title: String, phrase: String, guestSeats: Int) {
        if (!isGroupChat) return
        roomAudioStageController.save(title, phrase, guestSeats)
    }

    fun setRoomAudioStageLive(live: Boolean) {
        if (!isGroupChat) return
        roomAudioStageController.setLive(live)
    }

    fun requestRoomAudioStageSeat(seatIndex: Int) {
        if (!isGroupChat) return
        roomAudioStageController.requestSeat(seatIndex)
    }

    fun approveRoomAudioStageSeat(seatIndex: Int, occupant: String) {
        // A blank occupant is rejected here, before the controller is called; the same check
        // applies to invitations.
        if (!isGroupChat || occupant.isBlank()) return
        roomAudioStageController.approveSeat(seatIndex, occupant)
    }

    fun inviteRoomAudioStageSeat(seatIndex: Int, occupant: String, nickname: String) {
        if (!isGroupChat || occupant.isBlank()) return
        roomAudioStageController.inviteSeat(seatIndex, occupant, nickname)
    }

    fun leaveRoomAudioStageSeat(seatIndex: Int) {
        if (!isGroupChat) return
        roomAudioStageController.leaveSeat(seatIndex)
    }

    fun clearRoomAudioStageSeat(seatIndex: Int) {
        if (!isGroupChat) return
        roomAudioStageController.clearSeat(seatIndex)
    }

    /**
     * Poll refreshes and creation are ignored outside rooms.
     */
    fun refreshActiveRoomPoll() {
        if (!isGroupChat) return
        roomPollController.refreshActive()
    }

    fun refreshRoomPollArchive() {
        if (!isGroupChat) return
        roomPollController.refreshArchive()
    }

    fun createRoomPoll(
        question: String,
        options: List<String>,
        durationSeconds: Long,
        eligible: String
    ) {
        if (!isGroupChat) return
        roomPollController.create(question, options, durationSeconds, eligible)
    }

    fun voteRoomPoll(pollId: String, optionIndex: Int) {
        // Blank poll ids, non-group chats, and any call while a vote is marked in progress all
        // return without voting.
        if (!isGroupChat || pollId.isBlank() || _roomPollVoting.value) return
        roomPollController.vote(pollId, optionIndex)
    }

    /**
     * Reads the "games" field of the tic-tac-toe active node and parses each line with
     * parseRoomGameLine. key supplies gameId for each parsed game, and "tictactoe" matches the id
     * used by the conflict check. There is no group-chat guard in this method.
     */
    fun refreshActiveRoomGames() {
        roomEntertainmentRefreshController.refreshActiveActivities(
            node = "talk24-room-game/active",
            field = "games",
            activityId = "tictactoe",
            parser = ::parseRoomGameLine,
            key = { game: RoomGameUi -> game.gameId },
            target = roomEntertainmentState.activeRoomGamesMutable
        )
    }

    /**
     * Room and platform scoreboards share a line parser but use different nodes and targets.
     */
    fun refreshRoomGameScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-room-game/scoreboard",
            parser = ::parseRoomGameScoreLine,
            target = roomEntertainmentState.roomGameScoresMutable
        )
    }

    fun refreshPlatformGameScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-room-game/platform-scoreboard",
            parser = ::parseRoomGameScoreLine,
            target = roomEntertainmentState.platformGameScoresMutable
        )
    }

    /**
     * Blank activity ids are ignored. Both targets are passed, and the platform flag tells the
     * refresh controller which scores are wanted.
     */
    fun refreshEntertainmentActivityScores(activityId: String, platform: Boolean) {
        if (!isGroupChat || activityId.isBlank()) return
        roomEntertainmentRefreshController.refreshActivityScores(
            activityId = activityId,
            platform = platform,
            roomTarget = roomEntertainmentState.roomEntertainmentActivityScoresMutable,
            platformTarget = roomEntertainmentState.platformEntertainmentActivityScoresMutable
        )
    }

    /**
     * Sends the room JID and the policy as single-valued form fields. Success sets the ok status
     * and reloads paid tools; failure only sets the error status.
     */
    fun setRoomGamePolicy(policy: String) {
        if (!isGroupChat) return
        viewModelScope.launch {
            val commandHost = roomCommandTarget().commandHost
            // Result.runCatching catches any Throwable from the command, so every failure ends in
            // onFailure.
            Result.runCatching {
                xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-room-game/policy",
                    mapOf("room_jid" to listOf(contactJid), "policy" to listOf(policy))
                )
            }.onSuccess {
                roomActionStatus = "ok_room_game"
                refreshRoomPaidTools()
            }.onFailure {
                roomActionStatus = "err_room_game"
            }
        }
    }

    /**
     * Checked only against the backend statuses already in the store, without a fresh query. On a
     * conflict it sets the conflict status and the start is refused.
     */
    private fun canStartRoomGameActivity(activityId: String): Boolean {
        if (RoomEntertainmentRules.hasConflictingLiveGame(activityId, roomEntertainmentState.roomEntertainmentBackendStatusesMutable.value)) {
            roomActionStatus = "err_room_game_conflict"
            return false
        }
        return true
    }

    fun startRoomGame(mode: String, opponent: String, nickname: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomTicTacToeController.start(mode, opponent, nickname, onStarted)
    }

    fun playRoomGameMove(gameId: String, cell: Int, nickname: String) {
        if (!isGroupChat) return
        roomTicTacToeController.playMove(gameId, cell, nickname)
    }

    fun cancelRoomGame(gameId: String) {
        if (!isGroupChat || gameId.isBlank()) return
        roomTicTacToeController.cancel(gameId)
    }

    /**
     * Throttle state for refreshActiveRoomLudoGames. The Ludo controller can also cancel the job
     * through clearActiveRoomLudoRefreshJob.
     */
    private var activeRoomLudoRefreshJob: Job? = null
    private var lastActiveRoomLudoRefreshAt: Long = 0L

    fun refreshActiveRoomLudoGames() {
        if (!isGroupChat) return
        val now = System.currentTimeMillis()
        // Skip while a refresh is running or within 900 ms of the previous one.
        if (activeRoomLudoRefreshJob?.isActive == true) return
        // Example: a refresh at 1000 ms records 1000. A call at 1500 ms is dropped, since 500 is
        // below 900. A call at 1950 ms runs if no job is active. The time is recorded before the
        // launch, so the window counts from the start of a refresh.
        if (now - lastActiveRoomLudoRefreshAt < 900L) return
        lastActiveRoomLudoRefreshAt = now
        activeRoomLudoRefreshJob = viewModelScope.launch {
            val commandHost = roomCommandTarget().commandHost
            Result.runCatching {
                val form = xmppManager.executeAdHocCommand(
                    commandHost,
                    "talk24-ludo/active",
                    mapOf("room_jid" to listOf(contactJid), "limit" to listOf("10"))
                )
                // Asks for at most ten games. Lines that parseRoomLudoLine cannot parse become
                // null and are dropped by mapNotNull.
                form.formValues("games").mapNotNull { parseRoomLudoLine(it) }
            }.onSuccess { games ->
                roomEntertainmentState.activeRoomLudoGamesMutable.value = games.filterNot { roomActivityCloseTracker.isLudoGameClosed(it.gameId) }
            }.onFailure {
                // Any Throwable caught by runCatching, from the command or from parsing, replaces
                // the list with an empty one rather than keeping the last good result.
                roomEntertainmentState.activeRoomLudoGamesMutable.value = emptyList()
            }
            // Reset at the end so the next call finds no job reference.
            activeRoomLudoRefreshJob = null
        }
    }

    /**
     * Cancels any running Ludo refresh and drops the reference; it is called only through the Ludo
     * controller's clearActiveRefreshJob hook.
     */
    private fun clearActiveRoomLudoRefreshJob() {
        activeRoomLudoRefreshJob?.cancel()
        activeRoomLudoRefreshJob = null
    }

    fun refreshRoomLudoScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-ludo/scoreboard",
            parser = ::parseRoomLudoScoreLine,
            target = roomEntertainmentState.roomLudoScoresMutable
        )
    }

    fun refreshPlatformLudoScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-ludo/platform-scoreboard",
            parser = ::parseRoomLudoScoreLine,
            target = roomEntertainmentState.platformLudoScoresMutable
        )
    }

    /**
     * Ludo starts are refused outside rooms. The moves below also refuse blank game ids.
     */
    fun startRoomLudo(title: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomLudoController.start(title, onStarted)
    }

    fun joinRoomLudo(gameId: String, seat: Int, nickname: String) {
        if (!isGroupChat || gameId.isBlank()) return
        roomLudoController.join(gameId, seat, nickname)
    }

    fun rollRoomLudo(gameId: String) {
        if (!isGroupChat || gameId.isBlank()) return
        roomLudoController.roll(gameId)
    }

    fun moveRoomLudoPawn(gameId: String, pawn: Int) {
        if (!isGroupChat || gameId.isBlank()) return
        roomLudoController.movePawn(gameId, pawn)
    }

    fun cancelRoomLudo(gameId: String) {
        if (!isGroupChat || gameId.isBlank()) return
        roomLudoController.cancel(gameId)
    }

    /**
     * Trivia, draw, spin, slot and vault refreshes read the "rounds" field and key each parsed
     * round by roundId.
     */
    fun refreshActiveRoomTriviaRounds() {
        roomEntertainmentRefreshController.refreshActiveActivities(
            node = "talk24-trivia/active",
            field = "rounds",
            activityId = "trivia_rush",
            parser = ::parseRoomTriviaLine,
            key = { round: RoomTriviaRoundUi -> round.roundId },
            target = roomEntertainmentState.activeRoomTriviaRoundsMutable
        )
    }

    fun refreshRoomTriviaScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-trivia/scoreboard",
            parser = ::parseRoomTriviaScoreLine,
            target = roomEntertainmentState.roomTriviaScoresMutable
        )
    }

    fun refreshPlatformTriviaScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-trivia/platform-scoreboard",
            parser = ::parseRoomTriviaScoreLine,
            target = roomEntertainmentState.platformTriviaScoresMutable
        )
    }

    fun startRoomTrivia(title: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomTriviaController.start(title, onStarted)
    }

    /**
     * A blank round id or a blank answer is rejected before the controller.
     */
    fun answerRoomTrivia(roundId: String, answer: String, nickname: String) {
        if (!isGroupChat || roundId.isBlank() || answer.isBlank()) return
        roomTriviaController.answer(roundId, answer, nickname)
    }

    fun cancelRoomTrivia(roundId: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomTriviaController.cancel(roundId)
    }

    fun refreshActiveRoomDrawRounds() {
        roomEntertainmentRefreshController.refreshActiveActivities(
            node = "talk24-draw/active",
            field = "rounds",
            activityId = "draw_guess",
            parser = ::parseRoomDrawLine,
            key = { round: RoomDrawRoundUi -> round.roundId },
            target = roomEntertainmentState.activeRoomDrawRoundsMutable
        )
    }

    fun refreshRoomDrawScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-draw/scoreboard",
            parser = ::parseRoomDrawScoreLine,
            target = roomEntertainmentState.roomDrawScoresMutable
        )
    }

    fun refreshPlatformDrawScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-draw/platform-scoreboard",
            parser = ::parseRoomDrawScoreLine,
            target = roomEntertainmentState.platformDrawScoresMutable
        )
    }

    fun startRoomDraw(title: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomDrawController.start(title, onStarted)
    }

    /**
     * Guesses need both a round id and non-blank text. Stroke updates below need only the round
     * id.
     */
    fun guessRoomDraw(roundId: String, guess: String, nickname: String) {
        if (!isGroupChat || roundId.isBlank() || guess.isBlank()) return
        roomDrawController.guess(roundId, guess, nickname)
    }

    fun updateRoomDrawStrokes(roundId: String, encodedDrawing: String, nickname: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomDrawController.updateStrokes(roundId, encodedDrawing, nickname)
    }

    fun cancelRoomDraw(roundId: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomDrawController.cancel(roundId)
    }

    fun refreshActiveRoomSpinRounds() {
        roomEntertainmentRefreshController.refreshActiveActivities(
            node = "talk24-spin/active",
            field = "rounds",
            activityId = "spin_bottle",
            parser = ::parseRoomSpinLine,
            key = { round: RoomSpinRoundUi -> round.roundId },
            target = roomEntertainmentState.activeRoomSpinRoundsMutable
        )
    }

    fun refreshRoomSpinScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-spin/scoreboard",
            parser = ::parseRoomSpinScoreLine,
            target = roomEntertainmentState.roomSpinScoresMutable
        )
    }

    fun refreshPlatformSpinScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-spin/platform-scoreboard",
            parser = ::parseRoomSpinScoreLine,
            target = roomEntertainmentState.platformSpinScoresMutable
        )
    }

    fun startRoomSpin(title: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomSpinController.start(title, onStarted)
    }

    /**
     * Spinning needs a round id; the nickname is passed through unchecked.
     */
    fun spinRoomBottle(roundId: String, nickname: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomSpinController.spin(roundId, nickname)
    }

    fun cancelRoomSpin(roundId: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomSpinController.cancel(roundId)
    }

    /**
     * Slot lines are parsed into RoomSpinRoundUi, so the key lambda uses the spin round type.
     */
    fun refreshActiveRoomSlotRounds() {
        roomEntertainmentRefreshController.refreshActiveActivities(
            node = "talk24-slot/active",
            field = "rounds",
            activityId = "slot_777",
            parser = ::parseRoomSlotLine,
            key = { round: RoomSpinRoundUi -> round.roundId },
            target = roomEntertainmentState.activeRoomSlotRoundsMutable
        )
    }

    fun refreshRoomSlotScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-slot/scoreboard",
            parser = ::parseRoomSlotScoreLine,
            target = roomEntertainmentState.roomSlotScoresMutable
        )
    }

    fun refreshPlatformSlotScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-slot/platform-scoreboard",
            parser = ::parseRoomSlotScoreLine,
            target = roomEntertainmentState.platformSlotScoresMutable
        )
    }

    fun startRoomSlot(title: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomSlotController.start(title, onStarted)
    }

    fun spinRoomSlot(roundId: String, nickname: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomSlotController.spin(roundId, nickname)
    }

    fun cancelRoomSlot(roundId: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomSlotController.cancel(roundId)
    }

    fun refreshActiveRoomVaultRounds() {
        roomEntertainmentRefreshController.refreshActiveActivities(
            node = "talk24-vault/active",
            field = "rounds",
            activityId = "vault_hunt",
            parser = ::parseRoomVaultLine,
            key = { round: RoomVaultRoundUi -> round.roundId },
            target = roomEntertainmentState.activeRoomVaultRoundsMutable
        )
    }

    fun refreshRoomVaultScores() {
        roomEntertainmentRefreshController.refreshRoomScoreboard(
            node = "talk24-vault/scoreboard",
            parser = ::parseRoomVaultScoreLine,
            target = roomEntertainmentState.roomVaultScoresMutable
        )
    }

    fun refreshPlatformVaultScores() {
        roomEntertainmentRefreshController.refreshPlatformScoreboard(
            node = "talk24-vault/platform-scoreboard",
            parser = ::parseRoomVaultScoreLine,
            target = roomEntertainmentState.platformVaultScoresMutable
        )
    }

    fun startRoomVault(title: String, onStarted: () -> Unit = {}) {
        if (!isGroupChat) return
        roomVaultController.start(title, onStarted)
    }

    /**
     * A blank key is rejected along with a blank round id.
     */
    fun unlockRoomVault(roundId: String, key: String, nickname: String) {
        if (!isGroupChat || roundId.isBlank() || key.isBlank()) return
        roomVaultController.unlock(roundId, key, nickname)
    }

    fun cancelRoomVault(roundId: String) {
        if (!isGroupChat || roundId.isBlank()) return
        roomVaultController.cancel(roundId)
    }

    /**
     * Device-guard refreshes fill the visitor and ban lists that the paid-tools controller also
     * writes.
     */
    fun refreshRecentRoomVisitors() = roomDeviceGuardController.refreshRecentVisitors()

    fun refreshRoomDeviceBans() = roomDeviceGuardController.refreshDeviceBans()

    fun banParticipantDevice(participant: RoomParticipant) = roomDeviceGuardController.banParticipantDevice(participant)

    /**
     * An empty target JID and an empty nick are the defaults when only a device id is known.
     */
    fun banRoomDevice(deviceId: String, targetJid: String = "", targetNick: String = "") {
        roomDeviceGuardController.banDevice(deviceId, targetJid, targetNick)
    }

    fun removeRoomDeviceBan(deviceId: String) = roomDeviceGuardController.removeDeviceBan(deviceId)

    fun updateRoomSubject(subject: String) = roomSubjectController.update(subject)

    fun leaveRoom() = roomModerationController.leaveRoom()

    /**
     * Goes to the conversation-actions controller, which was built with isMucPrivateChat.
     */
    fun closeMucPrivateChat() = chatConversationActionsController.closeMucPrivateChat()

    fun kickParticipant(nickname: String) = roomModerationController.kickParticipant(nickname)

    fun banParticipant(bareJid: String) = roomModerationController.banParticipant(bareJid)

    fun unbanParticipant(bareJid: String) = roomModerationController.unbanParticipant(bareJid)

    fun grantMembership(bareJid: String) = roomModerationController.grantMembership(bareJid)

    fun revokeMembership(bareJid: String) = roomModerationController.revokeMembership(bareJid)

    fun grantAdmin(bareJid: String) = roomModerationController.grantAdmin(bareJid)

    fun revokeAdmin(bareJid: String) = roomModerationController.revokeAdmin(bareJid)

    fun grantOwnership(bareJid: String) = roomModerationController.grantOwnership(bareJid)

    fun revokeOwnership(bareJid: String) = roomModerationController.revokeOwnership(bareJid)

    fun muteParticipant(nickname: String) = roomModerationController.muteParticipant(nickname)

    fun unmuteParticipant(nickname: String) = roomModerationController.unmuteParticipant(nickname)

    /**
     * The reason defaults to null.
     */
    fun destroyRoom(reason: String? = null) = roomModerationController.destroyRoom(reason)

    fun changeNickname(newNickname: String) = roomModerationController.changeNickname(newNickname)

    fun inviteToRoom(userJid: String, reason: String? = null) =
        roomModerationController.inviteToRoom(userJid, reason)

    /**
     * Block changes show up in isBlocked through XmppManager.blockedJids.
     */
    fun blockUser(jid: String) = chatConversationActionsController.blockUser(jid)

    fun unblockUser(jid: String) = chatConversationActionsController.unblockUser(jid)

    fun toggleChatPin() = chatConversationActionsController.toggleChatPin()

    /**
     * Loads older history through the history controller, which reads the current uiMessages
     * through its provider.
     */
    fun loadMoreHistory() = chatHistoryController.loadMoreHistory()

    fun clearRoomHistory() = chatHistoryController.clearHistory()

    /**
     * Cancels composer and history work and clears the session's active flag before
     * super.onCleared. viewModelScope is also cancelled when the ViewModel is cleared, which stops
     * the coroutines the other controllers launched in it.
     */
    override fun onCleared() {
        chatComposerController.cancel()
        chatHistoryController.cancel()
        chatSessionController.clearActive()
        super.onCleared()
    }
}
