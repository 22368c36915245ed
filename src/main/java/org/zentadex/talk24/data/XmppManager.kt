/*
 * Holds one XMPP session and fronts everything the screens need from it. connect builds a Smack
 * TCP connection under a mutex, registers the captcha providers and a captcha stanza listener, and
 * attaches XmppConnectionListener. updateHandlersConnection passes a connection, or null, to six
 * handlers that do most of the roster, chat, room, discovery, media and announcement work. Screens
 * observe mutable flows through read-only views, plus database flows that flatMapLatest rebuilds
 * whenever the authenticated owner changes. Settings and conversation controls are collected from
 * the start in init, and the JID normalizers and notification checks read the latest settings
 * snapshot.
 */
package org.zentadex.talk24.data

import android.content.Context
import android.util.Log
import androidx.annotation.StringRes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.provider.ProviderManager
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.blocking.BlockingCommandManager
import org.jivesoftware.smackx.chatstates.ChatState
import org.jivesoftware.smackx.commands.AdHocCommandManager
import org.jivesoftware.smackx.commands.RemoteCommand
import org.jivesoftware.smackx.disco.packet.DiscoverItems
import org.jivesoftware.smackx.iqversion.VersionManager
import org.jivesoftware.smackx.mam.MamManager
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jivesoftware.smackx.vcardtemp.packet.VCard
import org.jivesoftware.smackx.iqprivate.PrivateDataManager
import org.jivesoftware.smackx.iqprivate.packet.DefaultPrivateData
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smackx.xdata.form.FillableForm
import org.jivesoftware.smackx.xdata.packet.DataForm
import org.json.JSONObject
import org.jxmpp.jid.EntityFullJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import org.zentadex.talk24.R
import org.zentadex.talk24.data.xmpp.XmppAnnouncementHandler
import org.zentadex.talk24.data.xmpp.XmppChatHandler
import org.zentadex.talk24.data.xmpp.XmppDiscoveryHandler
import org.zentadex.talk24.data.xmpp.XmppMediaHandler
import org.zentadex.talk24.data.xmpp.XmppMucHandler
import org.zentadex.talk24.data.xmpp.XmppRosterHandler
import org.zentadex.talk24.domain.call.VoiceCallSignal
import org.zentadex.talk24.domain.call.VoiceCallSignalCodec
import org.zentadex.talk24.model.AdminCapabilities
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.model.ConversationControl
import org.zentadex.talk24.model.DiscoveredRoom
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.model.MessageType
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.SavedRoom
import org.zentadex.talk24.model.ServerAnnouncement
import org.zentadex.talk24.model.ServerService
import org.zentadex.talk24.model.WalletRechargeEntry
import org.zentadex.talk24.service.NotificationHelper
import org.zentadex.talk24.util.toUsername
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's one XMPP session: owns the connection, the handlers that work on it, and the state the
 * screens observe. Talk24App builds it once per process.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class XmppManager(
    val context: Context,
    val settingsRepository: AppSettingsRepository,
    private val gifRepository: GifRepository,
) {
    /**
     * Starts as Disconnected; within this file only connect's failure path writes it, setting
     * Error.
     */
    sealed class ConnectionState {
        object Disconnected : ConnectionState()
        object Connected : ConnectionState()
        object Authenticated : ConnectionState()
        object Error : ConnectionState()
    }

    /** A challenge from the server (XEP-0158) waiting for the user's answer. */
    data class CaptchaChallenge(val from: Jid, val challengeId: String, val form: DataForm, val imageBase64: String)

    /** An error whose message may be shown to the user as it is. */
    class UserVisibleException(message: String) : Exception(message)

    /**
     * Chooses userSafeError's fallback text: Registration turns an otherwise unmatched error into
     * the registration-not-supported text, while General and Anonymous both fall through to the
     * generic operation-failed text.
     */
    enum class ErrorContext { General, Registration, Anonymous }

    /** Three spellings under which one conversation's rows may be stored. */
    data class ConversationIdVariants(val exact: String, val normalized: String, val legacyLocalPart: String)

    /** The own profile as stored in the server-side profile command. */
    data class BookmarkProfile(
        val nickname: String,
        val bio: String,
        val gender: String,
        val birthDay: Int,
        val birthMonth: Int,
        val birthYear: Int,
        val interests: List<String>,
        val recoveryEmail: String,
        val defaultMucNickname: String?,
        val languageCode: String,
    )

    /** A downloaded copy of a user's photo. */
    data class UserPhoto(val file: File)

    /** One channel's posts with the comments reported per post. */
    data class ChannelFeed(val form: DataForm?, val reportedCommentsByPostId: Map<String, List<String>>)

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings; work launched here runs
     * on the IO dispatcher, so blocking Smack and database calls inside launches do not touch the
     * main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Shared by the account API calls; changePassword calls execute, which blocks, so it runs
     * inside withContext(Dispatchers.IO).
     */
    val httpClient: OkHttpClient = OkHttpClient()
    /**
     * Internal lock for ad-hoc command work; executeAdHocCommandOnce itself does not take it.
     */
    internal val adHocCommandMutex = Mutex()
    /**
     * Serializes connect, so two quick login attempts cannot both tear down and replace the
     * connection at the same time.
     */
    private val connectMutex = Mutex()

    /**
     * Opened on first use, but the mucHandler constructor below already calls
     * database.joinedRoomDao() and reads chatMessageDao, so in practice it opens while this
     * manager is being constructed.
     */
    private val database by lazy { AppDatabase.getDatabase(context) }
    /**
     * A getter, so the DAO is requested from the database on each access rather than kept in a
     * field.
     */
    val chatMessageDao: ChatMessageDao get() = database.chatMessageDao()
    val savedRoomDao: SavedRoomDao get() = database.savedRoomDao()
    val uiSnapshotCache: UiSnapshotCache by lazy { UiSnapshotCache(context) }

    /**
     * Only connect and disconnect replace it. Many methods copy it into a local before launching,
     * so a later swap does not change which connection that launched work uses; null means
     * offline.
     */
    var connection: AbstractXMPPConnection? = null
        private set

    /**
     * The mutable side is internal so code elsewhere in the module can write it; the public val
     * beside it is a read-only view.
     */
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    /**
     * Null until login. savedRoomsFlow, openChatsFlow, callLogFlow, getMessages and
     * getStarredMessages restart through flatMapLatest whenever it changes, so switching accounts
     * swaps the rows shown.
     */
    internal val _authenticatedUserJid = MutableStateFlow<String?>(null)
    /**
     * Renamed on the JVM because the explicit getAuthenticatedUserJid() below would otherwise
     * clash with this property's getter.
     */
    @get:JvmName("authenticatedUserJidFlow")
    val authenticatedUserJid: StateFlow<String?> = _authenticatedUserJid.asStateFlow()
    /**
     * A number, so each distinct value reaches collectors; a StateFlow skips a value equal to its
     * current one.
     */
    internal val _sessionReadyRevision = MutableStateFlow(0L)
    val sessionReadyRevision: StateFlow<Long> = _sessionReadyRevision.asStateFlow()
    /**
     * Starts as default AppSettings until the settings collector runs; host, mucHost,
     * lastUsername, uiLanguage and the notification switch are all read from this snapshot.
     */
    internal val _currentSettings = MutableStateFlow(AppSettings())
    /**
     * Set by a failed connect, a failed captcha submit and setUserVisibleGlobalError; cleared at
     * the start of every connect and by clearGlobalError.
     */
    private val _globalError = MutableStateFlow<String?>(null)
    val globalError: StateFlow<String?> = _globalError.asStateFlow()
    /**
     * Holds at most one pending challenge: a newer challenge overwrites it, and both
     * submitCaptchaResponse and cancelCaptcha clear it.
     */
    private val _captchaChallenge = MutableStateFlow<CaptchaChallenge?>(null)
    val captchaChallenge: StateFlow<CaptchaChallenge?> = _captchaChallenge.asStateFlow()
    /**
     * blockUser and unblockUser do not write this set themselves; see the comment inside
     * blockUser.
     */
    internal val _blockedJids = MutableStateFlow<Set<String>>(emptySet())
    val blockedJids: StateFlow<Set<String>> = _blockedJids.asStateFlow()
    internal val _conversationControls = MutableStateFlow<Map<String, ConversationControl>>(emptyMap())
    val conversationControls: StateFlow<Map<String, ConversationControl>> = _conversationControls.asStateFlow()
    /**
     * No replay: with no subscriber an emit is dropped; with a slow subscriber up to 16 messages
     * wait in the buffer before emit suspends.
     */
    internal val _entryMessages = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 16)
    val entryMessages: SharedFlow<ChatMessage> = _entryMessages.asSharedFlow()
    internal val _roomAudioStageEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val roomAudioStageEvents: SharedFlow<String> = _roomAudioStageEvents.asSharedFlow()
    internal val _roomEntertainmentEvents = MutableSharedFlow<String>(extraBufferCapacity = 16)
    internal val _roomEntertainmentActivityEvents = MutableSharedFlow<RoomEntertainmentEvent>(extraBufferCapacity = 16)
    val roomEntertainmentActivityEvents: SharedFlow<RoomEntertainmentEvent> = _roomEntertainmentActivityEvents.asSharedFlow()
    /**
     * Same buffering as the other event flows; the chatHandler callback emits into it from a
     * launched coroutine, so the handler does not wait for a slow collector.
     */
    internal val _voiceCallSignals = MutableSharedFlow<VoiceCallSignal>(extraBufferCapacity = 16)
    val voiceCallSignals: SharedFlow<VoiceCallSignal> = _voiceCallSignals.asSharedFlow()

    /**
     * Volatile because it is written by setAppForeground and read in maybeNotify, which can run on
     * different threads.
     */
    @Volatile
    private var appForeground = false
    /**
     * Stores the normalized id, so maybeNotify and clearActiveConversation compare like with like
     * regardless of case or resource.
     */
    @Volatile
    private var activeConversation: String? = null

    /**
     * Handlers are built in this order because later ones take earlier ones: mucHandler looks up
     * contacts through rosterHandler, chatHandler takes mucHandler's joined rooms map, and
     * mediaHandler sends through both.
     */
    val rosterHandler = XmppRosterHandler(context, scope, RosterJidNormalizer(this))
    /**
     * Given a lambda rather than a value, so each call reads the current settings snapshot.
     */
    val announcementHandler = XmppAnnouncementHandler(context, scope) { currentSettingsSnapshot() }
    /**
     * The manager is passed through small reference objects instead of to the handler itself.
     * Entry messages, audio stage and entertainment events are emitted from launched coroutines so
     * the handler never suspends on a full buffer; a null entry message is ignored.
     */
    val mucHandler = XmppMucHandler(
        context,
        scope,
        chatMessageDao,
        database.joinedRoomDao(),
        savedRoomDao,
        { _authenticatedUserJid.value },
        RoomJidNormalizer(this),
        NormalizeUserJidReference(this),
        ResolveRoomNicknameReference(this),
        IsMessagesMutedReference(this),
        LastClearedTimestampReference(this),
        MaybeNotifyReference(this),
        { message -> if (message != null) scope.launch { MucEntryMessageEmitter(this@XmppManager, message)() } },
        { roomJid -> scope.launch { MucRoomAudioStageEmitter(this@XmppManager, roomJid)() } },
        { event -> scope.launch { RoomEntertainmentEmitter(this@XmppManager, event)() } },
        MucErrorReporter(this),
        ContactLookup(rosterHandler),
    )
    /**
     * Special messages go to announcementHandler's processSpecialMessage, and voice call signals
     * are relayed into voiceCallSignals through a launched emit.
     */
    val chatHandler = XmppChatHandler(
        context,
        scope,
        chatMessageDao,
        { _authenticatedUserJid.value },
        NormalizeUserJidReference(this),
        IsMessagesMutedReference(this),
        LastClearedTimestampReference(this),
        MaybeNotifyReference(this),
        announcementHandler::processSpecialMessage,
        { signal -> scope.launch { VoiceCallSignalEmitter(this@XmppManager, signal).emitSignal() } },
        mucHandler.joinedRoomsMap,
    )
    /**
     * Gets its settings and its error handling through function references instead of holding the
     * manager.
     */
    private val discoveryHandler = XmppDiscoveryHandler(context, scope, ::discoveryHandlerSettings, ::discoveryErrorHandler)
    /**
     * Uploaded files are sent as messages with extensions through the room or the direct chat
     * path; the reply argument is always null there.
     */
    private val mediaHandler = XmppMediaHandler(
        context,
        scope,
        { to, body, extensions -> mucHandler.sendGroupMessage(to, body, null, extensions) },
        { to, body, extensions -> chatHandler.sendMessage(to, body, null, extensions) },
        MediaErrorReporter(this),
    )

    /**
     * These properties only re-expose handler and repository flows, so screens depend on the
     * manager alone.
     */
    val currentPresence = rosterHandler.currentPresence
    val subscriptionRequests = rosterHandler.subscriptionRequests
    /**
     * A getter, so each read asks rosterHandler for its flow again instead of keeping one
     * instance.
     */
    val rosterFlow: Flow<List<Contact>> get() = rosterHandler.getRosterFlow()
    val pinnedJids: Flow<Set<String>> = settingsRepository.pinnedChatsFlow
    val adminCapabilities: StateFlow<AdminCapabilities> = discoveryHandler.adminCapabilities
    val serverServices: StateFlow<List<ServerService>> = discoveryHandler.serverServices
    val discoveredRooms: Flow<List<DiscoveredRoom>> = discoveryHandler.discoveredRooms
    val joinedRoomsJids: StateFlow<List<String>> = mucHandler.joinedRoomsJids
    val roomAvatarUrls: StateFlow<Map<String, String>> = mucHandler.roomAvatarUrls
    val announcements: StateFlow<List<ServerAnnouncement>> = announcementHandler.announcements
    val isUploading: StateFlow<Boolean> = mediaHandler.isUploading
    /**
     * Owner candidates cover both the owner string and its toUsername form, so rows stored under
     * either spelling appear; a null owner gives an empty candidate list.
     */
    val savedRoomsFlow: Flow<List<SavedRoom>> = _authenticatedUserJid.flatMapLatest { owner ->
        kotlinx.coroutines.flow.flow { SavedRoomsFlatMapper(this@XmppManager)(this, ownerCandidates(owner)) }
    }
    val openChatsFlow: Flow<List<OpenChatThread>> = _authenticatedUserJid.flatMapLatest { owner ->
        kotlinx.coroutines.flow.flow { OpenChatsFlatMapper(this@XmppManager)(this, ownerCandidates(owner)) }
    }
    /**
     * Unlike the two flows above, it passes a single owner, which is the empty string before
     * login.
     */
    val callLogFlow: Flow<List<ChatMessage>> = _authenticatedUserJid.flatMapLatest { owner ->
        kotlinx.coroutines.flow.flow { CallLogFlatMapper(this@XmppManager)(this, owner.orEmpty()) }
    }

    /**
     * Both collectors start in the constructor and live as long as the scope, so settings and
     * conversation controls are mirrored from the first moment.
     */
    init {
        scope.launch { settingsRepository.settingsFlow.collect(SettingsCollector(this@XmppManager)) }
        scope.launch { settingsRepository.conversationControlsFlow.collect(ConversationControlsCollector(this@XmppManager)) }
    }

    /** The signed-in bare JID, or before login the last used username. */
    @get:JvmName("ownerJidValue")
    val ownerJid: String get() = getOwnerJid()

    fun getOwnerJid(): String =
        _authenticatedUserJid.value ?: _currentSettings.value.lastUsername.trim().let { name ->
            if (name.isBlank() || name.contains('@')) name else "$name@${_currentSettings.value.host}"
        }

    fun getAuthenticatedUserJid(): StateFlow<String?> = authenticatedUserJid

    fun getApplicationContext(): Context = context.applicationContext

    fun getGifRepository(): GifRepository = gifRepository

    fun currentSettingsSnapshot(): AppSettings = _currentSettings.value

    /**
     * Returns the owner and its toUsername form with blanks and duplicates removed; null gives an
     * empty list.
     */
    private fun ownerCandidates(owner: String?): List<String> =
        listOfNotNull(owner, owner?.toUsername()).filter { it.isNotBlank() }.distinct()

    // ---- Connection -------------------------------------------------------------------------

    fun connect(jid: String, password: String, host: String, port: Int, secure: Boolean) {
        // The previous connection is disconnected first with errors ignored, and the previous
        // error is cleared before the new attempt starts.
        scope.launch { connectMutex.withLock {
            connection?.let { old -> runCatching { old.disconnect() } }
            _globalError.value = null
            try {
                val trimmed = jid.trim()
                val domain = trimmed.substringAfter('@', host).substringBefore('/').ifBlank { host }
                // Registered on every connect; these providers let incoming captcha and
                // bits-of-binary elements parse into the types that onCaptchaChallenge casts to.
                ProviderManager.addExtensionProvider("captcha", "urn:xmpp:captcha", CaptchaElementProvider())
                ProviderManager.addExtensionProvider("data", "urn:xmpp:bob", BobDataProvider())
                // InetAddress.getByName resolves the host on this IO coroutine and may throw
                // UnknownHostException into the catch; security is either required TLS or
                // disabled, and the resource is fixed.
                val config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(trimmed.toUsername(), password)
                    .setXmppDomain(domain)
                    .setHostAddress(InetAddress.getByName(host))
                    .setPort(port)
                    .setSecurityMode(if (secure) ConnectionConfiguration.SecurityMode.required else ConnectionConfiguration.SecurityMode.disabled)
                    .setResource(Resourcepart.from("talk24"))
                    .build()
                val tcp = XMPPTCPConnection(config)
                tcp.addConnectionListener(XmppConnectionListener(this@XmppManager, tcp, trimmed, password))
                // Added before connect, so a challenge that arrives during login is already
                // handled.
                tcp.addAsyncStanzaListener(::onCaptchaChallenge, StanzaExtensionFilter("captcha", "urn:xmpp:captcha"))
                // Stored before connect, so disconnect can reach it while connect or login are
                // still blocking.
                connection = tcp
                // Login must follow a completed connect; either call can throw into the catch
                // below.
                tcp.connect()
                tcp.login()
            } catch (e: Exception) {
                Log.w(TAG, "Connection failed", e)
                // Closes whatever connection is stored, ignoring errors; the field itself is not
                // cleared here.
                runCatching { connection?.disconnect() }
                _connectionState.value = ConnectionState.Error
                // Shown through globalError using the mapped text, not the raw exception message.
                _globalError.value = userSafeError(e)
            }
        } }
    }

    /**
     * Clears the field first so later calls see no connection, runs disconnectBody straight away,
     * then closes the old connection on the scope so the caller does not wait on the network.
     */
    fun disconnect() {
        val current = connection
        connection = null
        disconnectBody()
        scope.launch { runCatching { current?.disconnect() } }
    }

    /** Ends the session and forgets the saved password, so the next start shows the login. */
    fun logout() {
        scope.launch {
            // Stored first, so whoever sees the session end also sees that auto-login is off.
            settingsRepository.updateLoginCredentials(_currentSettings.value.lastUsername, "")
            // These are sequential suspend calls, so disconnect starts only after both settings
            // writes have returned.
            settingsRepository.setAutoLogin(false)
            disconnect()
        }
    }

    fun setAppForeground(foreground: Boolean) {
        appForeground = foreground
    }

    /**
     * Passing null also reaches every handler, so each one can drop what it held for the ended
     * session.
     */
    fun updateHandlersConnection(connection: XMPPTCPConnection?) {
        rosterHandler.onConnectionChanged(connection)
        chatHandler.onConnectionChanged(connection)
        mucHandler.onConnectionChanged(connection)
        discoveryHandler.onConnectionChanged(connection)
        mediaHandler.onConnectionChanged(connection)
        announcementHandler.onConnectionChanged(connection)
    }

    /** Fills the open chats of a fresh install from the server archive of the last conversations. */
    suspend fun bootstrapOpenChatsFromMam() {
        // Does nothing while offline.
        val conn = connection ?: return
        runCatching {
            val mam = MamManager.getInstanceFor(conn)
            // runCatching is inline, so this return leaves the whole function when the server has
            // no archive.
            if (!mam.isSupported) return
            // Scans only the 50 newest archived messages; the null argument means no per-contact
            // filter.
            val query = mam.queryMostRecentPage(null, 50)
            query.messages.mapNotNull { it.from?.asBareJid()?.toString() }
                .filter { it != _authenticatedUserJid.value && !it.endsWith("@${_currentSettings.value.mucHost}") }
                .distinct()
                .forEach { peer -> chatHandler.fetchMamHistory(peer, false).join() }
        }.onFailure { reportError("bootstrapOpenChatsFromMam", it) }
    }

    /**
     * Rejoins every stored room with the default nickname and no password; a failing room is
     * reported and the loop continues with the rest.
     */
    suspend fun rejoinRooms() {
        val owner = _authenticatedUserJid.value ?: return
        database.joinedRoomDao().getAllJoinedRooms(owner).forEach { room ->
            runCatching { mucHandler.joinRoom(room.roomJid, resolveRoomNickname(null), null) }
                .onFailure { reportError("rejoinRoom", it) }
        }
    }

    /**
     * Same as one step of rejoinRooms, run in the background.
     */
    fun rejoinRoom(roomJid: String) {
        scope.launch {
            runCatching { mucHandler.joinRoom(roomJid, resolveRoomNickname(null), null) }
                .onFailure { reportError("rejoinRoom", it) }
        }
    }

    /** Stores the UI language in the own vCard, so the server can address the user in it. */
    fun syncCurrentLanguageToProfile() {
        // Does nothing while offline.
        val conn = connection ?: return
        // The profile's language is the "language" value of the private profile (getBookmarkProfile);
        // the other stored values are written back as they are.
        scope.launch(Dispatchers.IO) {
            runCatching {
                val privateData = PrivateDataManager.getInstanceFor(conn)
                val stored = privateData.getPrivateData(PROFILE_ELEMENT, PROFILE_NAMESPACE) as? DefaultPrivateData
                // A fresh element gets every stored value copied in before language is set, since
                // setPrivateData stores the whole element and anything not copied would be lost.
                val data = DefaultPrivateData(PROFILE_ELEMENT, PROFILE_NAMESPACE)
                stored?.names?.forEach { name -> data.setValue(name, stored.getValue(name)) }
                data.setValue("language", _currentSettings.value.uiLanguage)
                privateData.setPrivateData(data)
            }.onFailure { Log.w(TAG, "Language sync failed", it) }
        }
    }

    /**
     * A missing token or a Firebase failure ends quietly; the two-argument
     * registerFirebasePushToken, given this manager and the token, does the sending, and its
     * failure is only logged.
     */
    suspend fun registerFirebasePushToken() {
        val token = runCatching {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().token.await()
        }.getOrNull() ?: return
        runCatching { registerFirebasePushToken(this, token) }.onFailure { Log.w(TAG, "Push token registration failed", it) }
    }

    fun refreshRoomDiscovery(force: Boolean = false) = discoveryHandler.refreshRoomDiscovery(force)

    fun refreshServerServiceDiscovery() {
        scope.launch { discoveryHandler.discoverRoomsOnServer() }
    }

    /**
     * Does nothing while offline; the work runs in RefreshBlockedJidsAction on the scope.
     */
    fun refreshBlockedJids() {
        val conn = connection ?: return
        scope.launch { RefreshBlockedJidsAction(conn, this@XmppManager)() }
    }

    /**
     * JidCreate.bareFrom runs inside runCatching, so an invalid JID string is reported like a
     * server failure.
     */
    fun blockUser(jid: String) {
        val conn = connection ?: return
        scope.launch {
            // The blocked set follows the server's push (XmppConnectionListener's blocking listeners).
            runCatching { BlockingCommandManager.getInstanceFor(conn).blockContacts(listOf(JidCreate.bareFrom(jid))) }
                .onFailure { reportError("blockUser", it) }
        }
    }

    fun unblockUser(jid: String) {
        val conn = connection ?: return
        scope.launch {
            runCatching { BlockingCommandManager.getInstanceFor(conn).unblockContacts(listOf(JidCreate.bareFrom(jid))) }
                .onFailure { reportError("unblockUser", it) }
        }
    }

    fun applyMessageCarbonsPreference(enabled: Boolean) = chatHandler.setupCarbons(enabled)

    fun applyDeliveryReceiptsPreference(enabled: Boolean) = chatHandler.setupReceipts(enabled)

    // ---- Errors and strings -----------------------------------------------------------------

    /** Logs the failure and, while signed in, sends it to the developer's JID (AppDefaults.DEVELOPER_JID). */
    fun reportError(operation: String, error: Throwable) {
        // Always logs; the report goes out only over an authenticated connection, and a send
        // failure is logged without being rethrown.
        Log.e(TAG, "$operation failed", error)
        val conn = connection?.takeIf { it.isAuthenticated } ?: return
        runCatching {
            // The body is the operation name followed by the full stack trace.
            conn.sendStanza(
                conn.stanzaFactory.buildMessageStanza()
                    .to(JidCreate.entityBareFrom(AppDefaults.DEVELOPER_JID))
                    .setBody("$operation: ${Log.getStackTraceString(error)}")
                    .build()
            )
        }.onFailure { Log.w(TAG, "Error report not sent", it) }
    }

    fun appString(@StringRes resId: Int): String = context.getString(resId)

    /**
     * Checks run top to bottom and the order matters: SocketTimeoutException is an IOException and
     * would otherwise get the connection-failed text. A forbidden XMPPErrorException gives
     * permission denied; other XMPP errors fall to the context fallback.
     */
    fun userSafeError(error: Throwable, errorContext: ErrorContext = ErrorContext.General): String = when {
        error is UserVisibleException -> error.message.orEmpty()
        error is org.jivesoftware.smack.sasl.SASLErrorException -> appString(R.string.error_invalid_credentials)
        error is SocketTimeoutException || error is kotlinx.coroutines.TimeoutCancellationException -> appString(R.string.error_connection_timeout)
        error is UnknownHostException || error is IOException || error is org.jivesoftware.smack.SmackException.ConnectionException ->
            appString(R.string.error_connection_failed)
        error is org.jivesoftware.smack.SmackException.NotConnectedException -> appString(R.string.error_login_required)
        error is org.jivesoftware.smack.XMPPException.XMPPErrorException &&
            error.stanzaError?.condition == org.jivesoftware.smack.packet.StanzaError.Condition.forbidden -> appString(R.string.error_permission_denied)
        errorContext == ErrorContext.Registration -> appString(R.string.error_registration_not_supported)
        else -> appString(R.string.error_operation_failed)
    }

    /** The user-facing text for an error code of the account API. */
    fun registrationApiError(code: String, httpStatus: Int): String = when (code) {
        "invalid_username" -> appString(R.string.error_registration_invalid_username)
        "weak_password" -> appString(R.string.error_registration_weak_password)
        "conflict", "username_taken" -> appString(R.string.error_registration_conflict)
        "forbidden" -> appString(R.string.error_registration_forbidden)
        "rate_limited" -> appString(R.string.error_registration_rate_limited)
        "terms_required" -> appString(R.string.error_terms_required)
        "invalid_recovery_email" -> appString(R.string.error_invalid_recovery_email)
        "recovery_email_missing" -> appString(R.string.error_recovery_email_missing)
        "not_configured" -> appString(R.string.error_password_reset_not_configured)
        else -> when (httpStatus) {
            // Reached only for an unknown or empty code; for example code '' with HTTP 503 gives
            // server unavailable, and with 400 gives not acceptable.
            409 -> appString(R.string.error_registration_conflict)
            403 -> appString(R.string.error_registration_forbidden)
            429 -> appString(R.string.error_registration_rate_limited)
            in 500..599 -> appString(R.string.error_server_unavailable)
            else -> appString(R.string.error_registration_not_acceptable)
        }
    }

    fun setUserVisibleGlobalError(message: String) {
        _globalError.value = message
    }

    fun clearGlobalError() {
        _globalError.value = null
    }

    fun clearError() = clearGlobalError()

    // ---- Account ----------------------------------------------------------------------------

    suspend fun registerAccount(
        user: String,
        pass: String,
        gender: String,
        birthDay: Int,
        birthMonth: Int,
        birthYear: Int,
        interests: List<String>,
        language: String,
        recoveryEmail: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Runs on IO; RegisterAccountAction takes its arguments in its own order, with interests
        // last.
        RegisterAccountAction(user, this@XmppManager, pass, gender, birthDay, birthMonth, birthYear, language, recoveryEmail, interests)()
    }

    suspend fun forgotPassword(usernameOrJid: String): Boolean = withContext(Dispatchers.IO) { forgotPasswordBody(usernameOrJid) }

    /** Changes the password through the account API, then keeps the new one for auto-login. */
    suspend fun changePassword(oldPassword: String, newPassword: String) = withContext(Dispatchers.IO) {
        // Username comes from ownerJid, so before login it is the last used name; the
        // identical-password check throws before any request is sent.
        val username = ownerJid.toUsername()
        if (oldPassword == newPassword) throw UserVisibleException(appString(R.string.error_password_unchanged))
        val body = JSONObject().put("username", username).put("oldPassword", oldPassword).put("newPassword", newPassword).toString()
        val request = Request.Builder()
            .url(PLATFORM_CHANGE_PASSWORD_URL)
            .header("Accept", "application/json")
            .post(body.toRequestBody(REGISTER_JSON))
            .build()
        // execute blocks, which is why this runs on IO, and use closes the response. A body that
        // is not JSON gives null, which counts as failure, and the API's code plus the HTTP status
        // pick the text.
        httpClient.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            if (!response.isSuccessful || json?.optBoolean("ok") != true) {
                throw UserVisibleException(registrationApiError(json?.optString("code").orEmpty(), response.code))
            }
        }
        // Reached only on success: the username stays and the saved password becomes the new one.
        settingsRepository.updateLoginCredentials(_currentSettings.value.lastUsername, newPassword)
    }

    /** A challenge (XEP-0158) with its image as bits of binary (XEP-0231) opens the captcha dialog. */
    private fun onCaptchaChallenge(stanza: Stanza) {
        // Both the captcha element and the image must be present in the same stanza; a stanza
        // missing either is dropped without any message.
        val captcha = stanza.getExtension("captcha", "urn:xmpp:captcha") as? CaptchaExtensionElement ?: return
        val image = stanza.getExtension("data", "urn:xmpp:bob") as? BobDataElement ?: return
        // Prefers the form's 'challenge' field, then the stanza id; without either the challenge
        // is dropped.
        val challengeId = captcha.form.getField("challenge")?.firstValue ?: stanza.stanzaId ?: return
        // Overwrites any challenge still pending.
        _captchaChallenge.value = CaptchaChallenge(stanza.from, challengeId, captcha.form, image.data)
    }

    fun submitCaptchaResponse(from: Jid, challengeId: String, sid: String, answer: String) {
        val conn = connection ?: return
        // The pending challenge is read and cleared before sending, so the dialog closes even when
        // the send fails.
        val challenge = _captchaChallenge.value
        _captchaChallenge.value = null
        scope.launch {
            runCatching {
                val form = DataForm.builder(DataForm.Type.submit)
                    .addField(org.jivesoftware.smackx.xdata.FormField.hiddenBuilder("FORM_TYPE").setValue("urn:xmpp:captcha").build())
                    .addField(org.jivesoftware.smackx.xdata.FormField.builder("from").setValue(challenge?.form?.getField("from")?.firstValue ?: conn.user.asBareJid().toString()).build())
                    .addField(org.jivesoftware.smackx.xdata.FormField.builder("challenge").setValue(challengeId).build())
                    .addField(org.jivesoftware.smackx.xdata.FormField.builder("sid").setValue(sid).build())
                    .addField(org.jivesoftware.smackx.xdata.FormField.builder("ocr").setValue(answer).build())
                    .build()
                val iq = CaptchaResponseIq(CaptchaExtensionElement(form))
                iq.to = from
                // Waits for the IQ result; an error reply or a timeout throws into runCatching and
                // is shown as the global error.
                conn.createStanzaCollectorAndSend(iq).nextResultOrThrow<IQ>()
            }.onFailure { setUserVisibleGlobalError(userSafeError(it)) }
        }
    }

    fun cancelCaptcha() {
        _captchaChallenge.value = null
    }

    // ---- Ad-hoc commands --------------------------------------------------------------------

    suspend fun executeAdHocCommand(jid: String, node: String, answers: Map<String, List<String>> = emptyMap()): DataForm =
        executeAdHocCommandBody(jid, node, answers)

    /** Runs one command to its end, answering each form it asks for from [answers]. */
    internal suspend fun executeAdHocCommandOnce(jid: String, node: String, answers: Map<String, List<String>>, logTag: String): DataForm =
        withContext(Dispatchers.IO) {
            // Throws while offline instead of returning an empty form.
            val conn = connection ?: throw org.jivesoftware.smack.SmackException.NotConnectedException()
            val command = AdHocCommandManager.getAddHocCommandsManager(conn).getRemoteCommand(JidCreate.from(jid), node)
            // The first execute fetches the first stage; a second execute with answers is sent
            // only while the status is executing, so answers given to a command that is already
            // completed are dropped.
            command.execute()
            var form = command.form
            if (answers.isNotEmpty() && form != null && command.status == org.jivesoftware.smackx.commands.AdHocCommand.Status.executing) {
                val filled = form.let { org.jivesoftware.smackx.xdata.form.Form(it).fillableForm }
                // Unknown field names are skipped and an empty list leaves the field untouched;
                // for example {'with': ['a@x', 'b@x']} on a text-single field sends only 'a@x'.
                answers.forEach { (name, values) ->
                    val field = filled.getField(name) ?: return@forEach
                    when {
                        values.isEmpty() -> Unit
                        field.type.isMultiValued() -> filled.setAnswer(name, values)
                        else -> filled.setAnswer(name, values.first())
                    }
                }
                // Only one answered stage is sent; any later stage's form is returned to the
                // caller unanswered.
                command.execute(filled)
                form = command.form
            }
            Log.d(logTag, "$node -> ${command.status}")
            // Returns an empty result form when the command gave none, so callers always get a
            // form back.
            form ?: DataForm.builder(DataForm.Type.result).build()
        }

    /**
     * Returns an empty list while offline.
     */
    suspend fun discoverAdHocCommands(jid: String): List<DiscoverItems.Item> = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext emptyList()
        AdHocCommandManager.getAddHocCommandsManager(conn).discoverCommands(JidCreate.from(jid)).items
    }

    fun getRemoteCommand(jid: String, node: String): RemoteCommand? {
        val conn = connection ?: return null
        return AdHocCommandManager.getAddHocCommandsManager(conn).getRemoteCommand(JidCreate.from(jid), node)
    }

    /**
     * Null while offline or when the version query fails.
     */
    suspend fun getServerVersion(): String? = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext null
        runCatching { VersionManager.getInstanceFor(conn).getVersion(conn.xmppServiceDomain)?.version }.getOrNull()
    }

    // ---- Messages ---------------------------------------------------------------------------

    suspend fun sendMessage(to: String, body: String, replyTo: ChatMessage? = null) = chatHandler.sendMessage(to, body, replyTo)

    suspend fun sendGroupMessage(roomJid: String, body: String, replyTo: ChatMessage?) = mucHandler.sendGroupMessage(roomJid, body, replyTo)

    fun sendChatState(to: String, state: ChatState) = chatHandler.sendChatState(to, state)

    fun getChatStateFlow(jid: String): Flow<ChatState> = chatHandler.getChatStateFlow(jid)

    suspend fun uploadFile(file: File): String = mediaHandler.uploadFile(file)

    suspend fun uploadAndSendFile(to: String, file: File, isGroupChat: Boolean) = mediaHandler.uploadAndSendFile(to, file, isGroupChat)

    fun fetchMamHistory(jid: String, isGroupChat: Boolean, beforeStanzaId: String? = null): Job =
        chatHandler.fetchMamHistory(jid, isGroupChat, beforeStanzaId)

    /**
     * Rebuilt for each owner; before login the owner is the empty string.
     */
    fun getMessages(jid: String, isGroupChat: Boolean): Flow<List<ChatMessage>> = _authenticatedUserJid.flatMapLatest { owner ->
        kotlinx.coroutines.flow.flow { MessagesFlatMapper(this@XmppManager, jid, isGroupChat)(this, owner.orEmpty()) }
    }

    fun conversationIdVariants(jid: String, isGroupChat: Boolean): ConversationIdVariants {
        val exact = jid.trim()
        val normalized = if (isGroupChat) normalizeRoomJid(exact) else normalizeUserJid(exact)
        return ConversationIdVariants(exact, normalized, normalized.substringBefore('@'))
    }

    /**
     * Rebuilt for each owner, like getMessages.
     */
    fun getStarredMessages(jid: String): Flow<List<ChatMessage>> = _authenticatedUserJid.flatMapLatest { owner ->
        chatMessageDao.getStarredMessagesForContact(jid, owner.orEmpty())
    }

    /**
     * Starring stamps the current time; unstarring stores null.
     */
    suspend fun setMessageStarred(messageId: Long, starred: Boolean) =
        chatMessageDao.setMessageStarred(messageId, ownerJid, starred, if (starred) System.currentTimeMillis() else null)

    suspend fun searchMessages(query: String): List<ChatMessage> = chatMessageDao.searchAllMessages(query, ownerJid)

    fun setActiveConversation(jid: String, isGroupChat: Boolean) {
        activeConversation = if (isGroupChat) normalizeRoomJid(jid) else normalizeUserJid(jid)
    }

    /**
     * Clears only when the same conversation is still active, so an older screen closing does not
     * undo a newer screen's setActiveConversation.
     */
    fun clearActiveConversation(jid: String, isGroupChat: Boolean) {
        val id = if (isGroupChat) normalizeRoomJid(jid) else normalizeUserJid(jid)
        if (activeConversation == id) activeConversation = null
    }

    /**
     * Returns the Job so callers can wait for the deletion.
     */
    fun deleteChat(contactJid: String, isGroupChat: Boolean): Job = scope.launch { deleteChatBody(contactJid, isGroupChat) }

    fun deleteChats(chats: List<OpenChatThread>) {
        scope.launch { deleteChatsBody(chats) }
    }

    fun clearAllChats() {
        scope.launch { chatMessageDao.deleteAllMessages(ownerJid) }
    }

    /**
     * A failed archive clear is logged and the local rows are deleted anyway; true is returned
     * whenever the function completes.
     */
    suspend fun deleteDirectChatFromServerAndLocal(jid: String): Boolean {
        runCatching { clearDirectMamArchive(jid) }.onFailure { Log.w(TAG, "Direct MAM clear failed for $jid", it) }
        deleteConversationRows(jid, false)
        return true
    }

    /**
     * Only local rows are deleted for rooms; the server archive is not touched.
     */
    suspend fun deleteRoomChatFromServerAndLocal(roomJid: String): Boolean {
        deleteConversationRows(roomJid, true)
        return true
    }

    /** Asks the server's archive command to drop the messages exchanged with [contactJid]. */
    internal suspend fun clearDirectMamArchive(contactJid: String) {
        // Runs the clear command on the configured host, with the peer in normalized form as the
        // 'with' answer.
        executeAdHocCommand(_currentSettings.value.host, "talk24-mam/clear", mapOf("with" to listOf(normalizeUserJid(contactJid))))
    }

    internal suspend fun deleteConversationRows(contactJid: String, isGroup: Boolean) {
        val variants = conversationIdVariants(contactJid, isGroup)
        // Deletes the current owner's rows stored under any of the three spellings, plus the
        // normalized id with a 'muc:' prefix.
        chatMessageDao.deleteMessagesForContactVariants(variants.exact, variants.normalized, variants.legacyLocalPart, "muc:${variants.normalized}", ownerJid)
    }

    internal fun normalizeConversationId(id: String, isGroup: Boolean): String =
        if (isGroup) id.trim().substringBefore('/').lowercase(Locale.US) else normalizeUserJid(id)

    fun getConversationControl(conversationId: String, isGroupChat: Boolean): ConversationControl {
        val id = normalizeConversationId(if (isGroupChat) normalizeRoomJid(conversationId) else conversationId, isGroupChat)
        return _conversationControls.value[id] ?: ConversationControl()
    }

    /**
     * Stored under normalizeConversationId, the same key form getConversationControl uses for the
     * lookup.
     */
    fun updateConversationControl(id: String, isGroupChat: Boolean, muteNotifications: Boolean, muteMessages: Boolean) {
        scope.launch {
            settingsRepository.updateConversationControl(normalizeConversationId(id, isGroupChat), muteNotifications, muteMessages)
        }
    }

    fun updateConversationCallControl(id: String, isGroupChat: Boolean, muteCalls: Boolean, blockCalls: Boolean) {
        scope.launch {
            settingsRepository.updateConversationCallControl(normalizeConversationId(id, isGroupChat), muteCalls, blockCalls)
        }
    }

    fun isMessagesMuted(jid: String, isGroupChat: Boolean): Boolean = getConversationControl(jid, isGroupChat).muteMessages

    /**
     * Tries the user-normalized id, then the room-normalized one, and gives 0, meaning never
     * cleared, when neither has an entry.
     */
    fun getLastClearedTimestamp(jid: String): Long =
        (_conversationControls.value[normalizeConversationId(jid, false)] ?: _conversationControls.value[normalizeRoomJid(jid)])
            ?.lastClearedTimestamp ?: 0L

    /**
     * Shows a notification unless the app is in front on that very conversation, or it is muted. The
     * handlers pass the message text second and the sender's full JID (if any) fourth.
     */
    fun maybeNotify(conversationId: String, body: String, isRoom: Boolean, from: String?) {
        // Suppression checks run in order: notifications switched off, then the app in front
        // showing this conversation, then this conversation muted.
        if (!_currentSettings.value.notificationsEnabled) return
        val id = if (isRoom) normalizeRoomJid(conversationId) else normalizeUserJid(conversationId)
        // Suppressed only when the app is in front and showing this exact conversation; in the
        // background every other check still applies.
        if (appForeground && activeConversation == id) return
        if (getConversationControl(id, isRoom).muteNotifications) return
        NotificationHelper(context).showChatNotification(
            senderJid = id,
            messageBody = body,
            isGroup = isRoom,
            groupName = if (isRoom) id.toUsername() else null,
            senderNickname = from?.substringAfter('/', "")?.ifBlank { null },
        )
    }

    /** A user JID in bare, lower-case form, with the account's domain added to a plain name. */
    fun normalizeUserJid(jid: String): String {
        val bare = jid.trim().substringBefore('/').lowercase(Locale.US)
        return if (bare.isBlank() || bare.contains('@')) bare else "$bare@${_currentSettings.value.host}"
    }

    /** A room JID in bare, lower-case form, with the MUC service added to a plain room name. */
    fun normalizeRoomJid(jid: String): String {
        // Same as normalizeUserJid but with mucHost: 'Lobby' gives 'lobby@' followed by the MUC
        // host.
        val bare = jid.trim().substringBefore('/').lowercase(Locale.US)
        return if (bare.isBlank() || bare.contains('@')) bare else "$bare@${_currentSettings.value.mucHost}"
    }

    /**
     * A trimmed explicit nickname wins; a blank one falls back to the default setting, and if that
     * is blank too, to the own username.
     */
    fun resolveRoomNickname(nickname: String?): String =
        nickname?.trim()?.takeIf { it.isNotEmpty() } ?: _currentSettings.value.defaultMucNickname.ifBlank { ownerJid.toUsername() }

    fun toggleChatPin(jid: String) {
        scope.launch { settingsRepository.toggleChatPin(jid) }
    }

    /** Writes every open chat with its messages to a text file in the app's cache. */
    suspend fun exportChatsToTextFile(chats: List<OpenChatThread>): File = withContext(Dispatchers.IO) {
        // A new SimpleDateFormat per call, since that class is not thread-safe.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
        // The millisecond timestamp in the name keeps repeated exports from overwriting one
        // another.
        val file = File(context.cacheDir, "talk24_chats_${System.currentTimeMillis()}.txt")
        file.bufferedWriter().use { out ->
            chats.forEach { chat ->
                out.appendLine("== ${chat.contactJid}")
                // Reads a one-time snapshot of each chat's rows for the current owner.
                chatMessageDao.getMessagesForContactSnapshot(chat.contactJid, ownerJid).forEach { message ->
                    val who = if (message.isSentByMe) ownerJid.toUsername() else (message.senderNickname ?: message.contactJid.toUsername())
                    out.appendLine("[${format.format(Date(message.timestamp))}] $who: ${message.body}")
                }
                out.appendLine()
            }
        }
        file
    }

    // ---- Calls ------------------------------------------------------------------------------

    fun recordVoiceCallEvent(
        peerJid: String,
        callId: String,
        direction: String,
        eventType: String,
        startedAt: Long,
        endedAt: Long,
        durationSeconds: Long,
    ) {
        // Owner and peer are read before launching, so an account change during the launch does
        // not alter where the event is recorded.
        val owner = ownerJid
        val peer = normalizeUserJid(peerJid)
        scope.launch {
            // The stanza id 'call:<id>:<event>' differs for each call and event type; the row's
            // time is the end time when set, else the start time, converted from seconds to
            // milliseconds.
            RecordVoiceCallEventAction(
                eventType, this@XmppManager, owner, peer, callId, "call:$callId:$eventType",
                // The body in the key=value form parseCallEventSummary reads; times are epoch
                // seconds, the message's timestamp milliseconds.
                "call_id=$callId;direction=$direction;status=$eventType;started_at=$startedAt;ended_at=$endedAt;duration=$durationSeconds",
                (if (endedAt > 0) endedAt else startedAt) * 1000L, direction,
            )()
        }
    }

    /**
     * Sent as a control message carrying the encoded signal text.
     */
    suspend fun sendVoiceCallSignal(to: String, signal: VoiceCallSignal) =
        chatHandler.sendControlMessage(to, VoiceCallSignalCodec.encode(signal))

    fun deleteCallLogEntry(messageId: Long) {
        scope.launch { chatMessageDao.deleteMessageById(messageId, ownerJid) }
    }

    fun clearCallLog() {
        scope.launch { chatMessageDao.deleteCallLog(ownerJid) }
    }

    // ---- Store ------------------------------------------------------------------------------

    suspend fun recordStorePurchaseSystemNotification(productId: String, title: String, expiresAt: Long) {
        // expiresAt above 0 picks the text with an expiry; 0 or less picks the one without.
        val res = if (expiresAt > 0) R.string.store_purchase_notification_with_expiry else R.string.store_purchase_notification_no_expiry
        // expiresAt is part of the id, so buying the same product with a new expiry adds a new
        // notification.
        insertSystemNotification("store:$productId:$expiresAt", "${appString(res)}: $title")
    }

    suspend fun recordWalletRechargeSystemNotification(entry: WalletRechargeEntry) {
        insertSystemNotification("wallet:${entry.operationId}", "${appString(R.string.wallet_recharge_notification_body)}: ${entry.amount}")
    }

    /**
     * Skips when a row with the same stanza id already exists for this owner, so repeated calls
     * add only one notification.
     */
    private suspend fun insertSystemNotification(stanzaId: String, body: String) {
        val owner = ownerJid
        if (chatMessageDao.getMessageByStanzaId(stanzaId, owner) != null) return
        chatMessageDao.insertMessage(
            ChatMessage(
                ownerJid = owner,
                // The system notification conversation, as XmppMucHandler files invitations; a
                // bare host here breaks the open-chats list, which needs a local part.
                contactJid = "system@messenger.example",
                body = body,
                timestamp = System.currentTimeMillis(),
                isSentByMe = false,
                status = MessageStatus.RECEIVED,
                stanzaId = stanzaId,
                type = MessageType.NOTIFICATION,
            )
        )
    }

    /**
     * Each store request returns null on failure instead of throwing.
     */
    suspend fun requestStoreSummary(host: String): DataForm? = storeCommand(host, "talk24-store/summary")
    suspend fun requestRechargeAgencyProfile(host: String): DataForm? = storeCommand(host, "talk24-store/recharge-agent")
    suspend fun requestPublicRechargeAgents(host: String): DataForm? = storeCommand(host, "talk24-store/recharge-agents-public")
    suspend fun requestCryptoRechargeStatus(host: String): DataForm? = storeCommand(host, "talk24-store/crypto-status")
    suspend fun requestUserLevelStatus(host: String, user: String): DataForm? =
        storeCommand(host, "talk24-store/level-status", mapOf("user" to listOf(user)))
    suspend fun requestStoreLevelRules(host: String): DataForm? = storeCommand(host, "talk24-store/level-rules")
    suspend fun requestStoreSubscriptions(host: String): DataForm? = storeCommand(host, "talk24-store/subscriptions")

    /**
     * Failures are logged under the command node and turned into null.
     */
    private suspend fun storeCommand(host: String, node: String, answers: Map<String, List<String>> = emptyMap()): DataForm? =
        runCatching { executeAdHocCommand(host, node, answers) }.onFailure { Log.w(TAG, "$node failed", it) }.getOrNull()

    /** Asks a recharge agent for credit, as a chat message the agent sees. */
    suspend fun requestRechargeFromAgent(agentJid: String) {
        sendMessage(agentJid, appString(R.string.recharge_agent_request_message))
    }

    suspend fun loadChannelFeed(channelJid: String, channelId: String, service: String): ChannelFeed {
        // Unlike storeCommand, failures here propagate to the caller.
        val form = executeAdHocCommand(service, "talk24-mix/posts", mapOf("channel" to listOf(channelId), "channel_jid" to listOf(channelJid)))
        // Items without a post_id are skipped; if two items share one, toMap keeps the later. An
        // item with post_id 'p1' and reported_comments ['c1','c2'] gives 'p1' to ['c1','c2'].
        val reported = form.items.orEmpty().mapNotNull { item ->
            val fields = item.fields.associate { it.fieldName to it.values.map { value -> value.toString() } }
            val postId = fields["post_id"]?.firstOrNull() ?: return@mapNotNull null
            postId to fields["reported_comments"].orEmpty()
        }.toMap()
        return ChannelFeed(form, reported)
    }

    // ---- Contacts and profile ---------------------------------------------------------------

    fun getAvatar(jid: String): ByteArray? = rosterHandler.getAvatar(jid)

    suspend fun getVCard(jid: String): VCard? = rosterHandler.getVCard(jid)

    fun getContactFlow(jid: String): Flow<Contact?> = ContactFlow(rosterFlow, this, jid)

    suspend fun getLastSeenMillis(jid: String): Long? = rosterHandler.getLastSeenMillis(jid)

    fun addContact(jid: String, name: String?) = rosterHandler.addContact(jid, name)

    fun removeContact(jid: String) = rosterHandler.removeContact(jid)

    fun acceptSubscription(jid: Jid) = rosterHandler.acceptSubscription(jid)

    fun rejectSubscription(jid: Jid) = rosterHandler.rejectSubscription(jid)

    /**
     * Applies to roster presence and to every joined room, then persists the mode name, or
     * 'available' when there is none, along with the status.
     */
    fun updatePresence(type: Presence.Type, mode: Presence.Mode?, status: String?) {
        rosterHandler.updatePresence(type, mode, status)
        mucHandler.updateJoinedRoomPresence(mode, status)
        scope.launch { settingsRepository.updatePresencePersistence(mode?.name ?: "available", status.orEmpty()) }
    }

    suspend fun updateMyProfile(
        userNick: String,
        bio: String,
        userAvatarData: ByteArray?,
        languageCode: String?,
        gender: String? = null,
        birthDay: Int? = null,
        birthMonth: Int? = null,
        birthYear: Int? = null,
        interests: List<String>? = null,
    ) = rosterHandler.updateMyProfile(userNick, bio, userAvatarData, languageCode, gender, birthDay, birthMonth, birthYear, interests)

    /** Publishes the photo as the own vCard avatar (XEP-0054). */
    suspend fun uploadUserPhoto(avatar: ByteArray) = withContext(Dispatchers.IO) {
        // Throws while offline.
        val conn = connection ?: throw org.jivesoftware.smack.SmackException.NotConnectedException()
        val manager = VCardManager.getInstanceFor(conn)
        // The own vCard is loaded first so its other fields survive the save; the type is always
        // set to image/jpeg whatever the bytes are.
        val vcard = manager.loadVCard()
        vcard.setAvatar(avatar, "image/jpeg")
        manager.saveVCard(vcard)
    }

    /** Copies a user's vCard avatar into the cache. */
    suspend fun downloadUserPhoto(jid: String): UserPhoto? = withContext(Dispatchers.IO) {
        // Null when there is no vCard or it has no avatar.
        val bytes = getVCard(jid)?.avatar ?: return@withContext null
        // Named by the hash of the normalized JID, so the same user overwrites one file; two users
        // whose JIDs hash alike share a file.
        val file = File(context.cacheDir, "photo_${normalizeUserJid(jid).hashCode()}.jpg")
        file.writeBytes(bytes)
        UserPhoto(file)
    }

    /** 1 once the own vCard carries an avatar, else 0. */
    suspend fun getPhotosVersion(): Int = if (getVCard(ownerJid)?.avatar != null) 1 else 0

    /** Reads the own profile from the account's private XML storage (XEP-0049). */
    suspend fun getBookmarkProfile(): BookmarkProfile? = withContext(Dispatchers.IO) {
        // Null while offline or when reading the private data fails.
        val conn = connection ?: return@withContext null
        val data = runCatching {
            PrivateDataManager.getInstanceFor(conn).getPrivateData(PROFILE_ELEMENT, PROFILE_NAMESPACE) as? DefaultPrivateData
        }.getOrNull() ?: return@withContext null
        // A missing value reads as the empty string.
        fun value(name: String) = data.getValue(name).orEmpty()
        // Non-numeric birth parts become 0, and interests 'music,,art' give ['music', 'art'];
        // defaultMucNickname alone stays null when absent.
        BookmarkProfile(
            nickname = value("nickname"),
            bio = value("bio"),
            gender = value("gender"),
            birthDay = value("birth_day").toIntOrNull() ?: 0,
            birthMonth = value("birth_month").toIntOrNull() ?: 0,
            birthYear = value("birth_year").toIntOrNull() ?: 0,
            interests = value("interests").split(',').filter { it.isNotBlank() },
            recoveryEmail = value("recovery_email"),
            defaultMucNickname = data.getValue("default_muc_nickname"),
            languageCode = value("language"),
        )
    }

    suspend fun saveBookmarkProfile(
        nickname: String,
        bio: String,
        languageCode: String,
        defaultMucNickname: String,
        gender: String,
        birthDay: Int,
        birthMonth: Int,
        birthYear: Int,
        interests: List<String>,
        recoveryEmail: String,
    ) = withContext(Dispatchers.IO) {
        // Throws while offline.
        val conn = connection ?: throw org.jivesoftware.smack.SmackException.NotConnectedException()
        // Built from scratch, so any stored value not set below is dropped on save.
        val data = DefaultPrivateData(PROFILE_ELEMENT, PROFILE_NAMESPACE)
        data.setValue("nickname", nickname)
        data.setValue("bio", bio)
        data.setValue("language", languageCode)
        data.setValue("default_muc_nickname", defaultMucNickname)
        data.setValue("gender", gender)
        data.setValue("birth_day", birthDay.toString())
        data.setValue("birth_month", birthMonth.toString())
        data.setValue("birth_year", birthYear.toString())
        // Joined with commas, so an interest that itself contains a comma reads back as two.
        data.setValue("interests", interests.joinToString(","))
        data.setValue("recovery_email", recoveryEmail.trim())
        PrivateDataManager.getInstanceFor(conn).setPrivateData(data)
    }

    suspend fun persistAnonymousProfile(
        nickname: String,
        language: String,
        gender: String,
        birthDay: Int,
        birthMonth: Int,
        birthYear: Int,
        interests: List<String>,
        recoveryEmail: String,
    ) {
        // Runs on the configured host; interests go as one list, which executeAdHocCommandOnce
        // sends whole only when the server's field is multi-valued.
        executeAdHocCommand(
            _currentSettings.value.host,
            "talk24-anon/profile-set",
            mapOf(
                "nickname" to listOf(nickname),
                "language" to listOf(language),
                "gender" to listOf(gender),
                "birth_day" to listOf(birthDay.toString()),
                "birth_month" to listOf(birthMonth.toString()),
                "birth_year" to listOf(birthYear.toString()),
                "interests" to interests,
                "recovery_email" to listOf(recoveryEmail.trim()),
            ),
        )
    }

    /** Changes the own nickname to [mucNickname] in every joined room; true when any room took it. */
    suspend fun migrateOwnGroupChatsNicknameChange(nickname: String, mucNickname: String): Boolean {
        // mucNickname ' ' with nickname 'Ann' gives 'Ann'; when both are blank nothing is tried
        // and the result is false.
        val target = mucNickname.ifBlank { nickname }.trim()
        if (target.isBlank()) return false
        var changed = false
        // Every joined room is tried even after a failure; a failure counts as not changed.
        joinedRoomsJids.value.forEach { roomJid ->
            if (runCatching { mucHandler.changeNickname(roomJid, target) }.getOrDefault(false)) changed = true
        }
        return changed
    }

    suspend fun updateDefaultMucNickname(nickname: String) {
        // Only defaultMucNickname changes, trimmed; every other setting is copied from the current
        // snapshot.
        settingsRepository.updateSettings(_currentSettings.value.copy(defaultMucNickname = nickname.trim()))
    }

    /** Names this device in the server's trusted-device list. */
    suspend fun updateCurrentDeviceLabel() {
        // The label is the device manufacturer and model joined by a space.
        executeAdHocCommand(
            _currentSettings.value.host,
            "talk24-device/my-list",
            mapOf("label" to listOf("${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())),
        )
    }

    // ---- Rooms ------------------------------------------------------------------------------

    suspend fun joinRoom(roomJidRaw: String, nickname: String? = null, password: String? = null): String =
        mucHandler.joinRoom(roomJidRaw, resolveRoomNickname(nickname), password)

    suspend fun leaveRoom(roomJid: String) = mucHandler.leaveRoom(roomJid)

    /**
     * The name is normalized with the MUC host; false while offline or when the room info lookup
     * fails for any reason.
     */
    suspend fun roomExistsByName(name: String): Boolean = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext false
        runCatching {
            MultiUserChatManager.getInstanceFor(conn).getRoomInfo(JidCreate.entityBareFrom(normalizeRoomJid(name))) != null
        }.getOrDefault(false)
    }

    suspend fun saveRoom(roomJid: String, roomName: String?) = mucHandler.saveRoom(roomJid, roomName)
    suspend fun removeSavedRoom(roomJid: String) = mucHandler.removeSavedRoom(roomJid)
    fun refreshRoomDirectory(roomJid: String) = mucHandler.refreshRoomDirectory(roomJid)
    fun refreshRoomAvatars(roomJids: Collection<String>) = mucHandler.refreshRoomAvatars(roomJids)
    fun getRoomDirectoryFlow(roomJid: String): Flow<RoomDirectory> = mucHandler.getRoomDirectoryFlow(roomJid)
    fun getOccupantsFlow(roomJid: String): Flow<List<EntityFullJid>> = mucHandler.getOccupantsFlow(roomJid)
    suspend fun getRoomDetails(roomJid: String): DiscoveredRoom? = mucHandler.getRoomDetails(roomJid)
    suspend fun getRoomOccupantsCount(roomJid: String): Int = mucHandler.getRoomOccupantsCount(roomJid)
    suspend fun getRoomOccupantList(roomJid: String): List<String> = mucHandler.getRoomOccupantList(roomJid)
    /**
     * Same result as getRoomOccupantList.
     */
    suspend fun getRoomOccupants(roomJid: String): List<String> = mucHandler.getRoomOccupantList(roomJid)
    suspend fun getRoomConfigurationForm(roomJid: String): DataForm? = mucHandler.getRoomConfigurationForm(roomJid)
    suspend fun sendRoomConfigurationForm(roomJid: String, form: FillableForm): Boolean = mucHandler.sendRoomConfigurationForm(roomJid, form)
    suspend fun kickParticipant(roomJid: String, nickname: String): Boolean = mucHandler.kickParticipant(roomJid, nickname)
    suspend fun banParticipant(roomJid: String, bareJid: String): Boolean = mucHandler.banParticipant(roomJid, bareJid)
    /**
     * Like banParticipant but drops the result.
     */
    suspend fun banUser(roomJid: String, bareJid: String) { mucHandler.banParticipant(roomJid, bareJid) }
    suspend fun unbanParticipant(roomJid: String, bareJid: String): Boolean = mucHandler.unbanParticipant(roomJid, bareJid)
    suspend fun grantMembership(roomJid: String, bareJid: String): Boolean = mucHandler.grantMembership(roomJid, bareJid)
    suspend fun revokeMembership(roomJid: String, bareJid: String): Boolean = mucHandler.revokeMembership(roomJid, bareJid)
    suspend fun grantAdmin(roomJid: String, bareJid: String): Boolean = mucHandler.grantAdmin(roomJid, bareJid)
    suspend fun revokeAdmin(roomJid: String, bareJid: String): Boolean = mucHandler.revokeAdmin(roomJid, bareJid)
    suspend fun grantOwnership(roomJid: String, bareJid: String): Boolean = mucHandler.grantOwnership(roomJid, bareJid)
    suspend fun revokeOwnership(roomJid: String, bareJid: String): Boolean = mucHandler.revokeOwnership(roomJid, bareJid)
    suspend fun muteParticipant(roomJid: String, nickname: String): Boolean = mucHandler.muteParticipant(roomJid, nickname)
    suspend fun unmuteParticipant(roomJid: String, nickname: String): Boolean = mucHandler.unmuteParticipant(roomJid, nickname)
    /**
     * Granting voice is done by unmuting; revokeVoice below mutes.
     */
    suspend fun grantVoice(roomJid: String, nickname: String) { mucHandler.unmuteParticipant(roomJid, nickname) }
    suspend fun revokeVoice(roomJid: String, nickname: String) { mucHandler.muteParticipant(roomJid, nickname) }
    suspend fun changeNickname(roomJid: String, newNickname: String): Boolean = mucHandler.changeNickname(roomJid, newNickname)
    suspend fun destroyRoom(roomJid: String, reason: String?): Boolean = mucHandler.destroyRoom(roomJid, reason)
    suspend fun inviteToRoom(roomJid: String, userJid: String, reason: String?): Boolean = mucHandler.inviteToRoom(roomJid, userJid, reason)
    suspend fun updateRoomSubject(roomJid: String, subject: String): Boolean = mucHandler.updateRoomSubject(roomJid, subject)

    /** Answers a stored room invitation: joins the room on accept, then tells the inviter. */
    suspend fun respondToRoomInvitation(messageId: Long, inviterJid: String?, roomName: String, accepted: Boolean) {
        // A join failure throws before the reply, leaving the invitation row in place; a failed
        // reply is ignored, and the row is deleted last.
        val roomJid = normalizeRoomJid(roomName)
        if (accepted) joinRoom(roomJid)
        if (!inviterJid.isNullOrBlank()) {
            val text = context.getString(if (accepted) R.string.room_invite_accept_response else R.string.room_invite_decline_response, roomJid.toUsername())
            runCatching { sendMessage(inviterJid, text) }
        }
        chatMessageDao.deleteMessageById(messageId, ownerJid)
    }

    fun dismissAnnouncement(announcement: ServerAnnouncement) = announcementHandler.dismissAnnouncement(announcement)

    /**
     * PROFILE_ELEMENT and PROFILE_NAMESPACE name the one private storage element that
     * getBookmarkProfile, saveBookmarkProfile and syncCurrentLanguageToProfile all read or write.
     */
    private companion object {
        const val TAG = "XmppManager"
        const val PROFILE_ELEMENT = "profile"
        const val PROFILE_NAMESPACE = "urn:talk24:profile:0"
    }
}

/** The answer to a CAPTCHA challenge (XEP-0158): an IQ set carrying the filled form. */
private fun org.jivesoftware.smackx.xdata.FormField.Type.isMultiValued(): Boolean =
    this == org.jivesoftware.smackx.xdata.FormField.Type.list_multi ||
        this == org.jivesoftware.smackx.xdata.FormField.Type.jid_multi ||
        this == org.jivesoftware.smackx.xdata.FormField.Type.text_multi

/**
 * An IQ whose captcha child element carries the filled form as its XML content.
 */
private class CaptchaResponseIq(private val captcha: CaptchaExtensionElement) : IQ("captcha", "urn:xmpp:captcha") {
    init {
        // Set in init so every instance is a set request.
        type = Type.set
    }

    override fun getIQChildElementBuilder(xml: IQChildElementXmlStringBuilder): IQChildElementXmlStringBuilder {
        // Closes the captcha start tag before appending the form's XML, so the form nests inside
        // the element.
        xml.rightAngleBracket()
        xml.append(captcha.form.toXML())
        return xml
    }
}
