/*
 * Exposes roster, chat, room, call-log and presence data to the UI as StateFlows built from
 * XmppManager flows, and holds Compose state for the input forms and the signed-in user's profile.
 * Profile fields start from a cached snapshot only when it belongs to the last-used account. Once
 * a JID authenticates, they are filled from the bookmark profile, the user photo and an ad-hoc
 * status command. Every save goes out through XmppManager and back into the snapshot cache via
 * persistProfileSnapshot. Room joins, admin detection, recommendations and audio-stage summaries
 * run as viewModelScope coroutines that report progress and errors through observable fields.
 * Property initialisers run in declaration order, so cachedProfile must stay above the profile
 * fields that read it.
 */
package org.zentadex.talk24.ui.roster

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zentadex.talk24.R
import org.zentadex.talk24.data.ProfileSnapshot
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.OpenChatThread
import org.zentadex.talk24.model.ProfileInterests
import org.zentadex.talk24.model.RecommendedCard
import org.zentadex.talk24.util.formValue

/**
 * All remote work is delegated to xmppManager, which is internal so code in the same module can
 * reach it directly.
 */
class RosterViewModel(
    internal val xmppManager: XmppManager
) : ViewModel() {
    /**
     * The cached snapshot is kept only if no last username is recorded, or if its JID equals the
     * bare, lowercased last username. Example: lastUsername "Alice@host/phone" becomes
     * "alice@host", so a snapshot for "alice@host" is used and one for "bob@host" is dropped. This
     * keeps another account's profile from showing.
     */
    private val cachedProfile = xmppManager.uiSnapshotCache.readProfile()
        ?.takeIf { snapshot ->
            val lastUsername = xmppManager.currentSettingsSnapshot()
                .lastUsername
                .substringBefore('/')
                .lowercase()
            lastUsername.isBlank() || snapshot.jid.lowercase() == lastUsername
        }
    // UI State: Direct from XmppManager flows
    val contacts = xmppManager.rosterFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a brief resubscription does not restart it. Until the first emission,
     * each flow reports the given empty default.
     */
    val joinedRooms = xmppManager.joinedRoomsJids.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val roomAvatarUrls = xmppManager.roomAvatarUrls.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
    val savedRooms = xmppManager.savedRoomsFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val discoveredRooms = xmppManager.discoveredRooms.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    
    val openChats = xmppManager.openChatsFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val callLog = xmppManager.callLogFlow.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val pinnedJids = xmppManager.pinnedJids.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    
    val subscriptionRequests = xmppManager.subscriptionRequests.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Until the manager emits, presence reads as a plain available stanza with no mode or status.
     * updateMyProfile inspects its status to decide whether to resend presence.
     */
    val currentPresence = xmppManager.currentPresence.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), org.jivesoftware.smack.packet.PresenceBuilder.buildPresence().ofType(org.jivesoftware.smack.packet.Presence.Type.available).build())
    val authenticatedUserJid = xmppManager.authenticatedUserJid.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    /**
     * Starts as Disconnected until the manager's connection state is first collected.
     */
    val connectionState = xmppManager.connectionState.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), XmppManager.ConnectionState.Disconnected)

    // Local staging for forms
    var newContactJid by mutableStateOf("")
    /**
     * A blank contact name is sent as null. addContact clears both contact fields after handing
     * them to the manager.
     */
    var newContactName by mutableStateOf("")
    /**
     * The room form fields feed joinRoom, which passes a blank nickname or password as null.
     * joinDiscoveredRoom also refills newRoomJid and clears the password when a room rejects an
     * unauthorised join.
     */
    var newRoomJid by mutableStateOf("")
    var newRoomNickname by mutableStateOf("")
    var newRoomPassword by mutableStateOf("")
    /**
     * Holds either a message from userSafeError or the literal key "join_failed_generic", which is
     * used when a join returns a blank JID.
     */
    var roomJoinError by mutableStateOf<String?>(null)
    /**
     * Set by joinDiscoveredRoom when a password is needed, and cleared by a successful joinRoom.
     */
    var showJoinDialogRequested by mutableStateOf(false)
    /**
     * Keyed by room JID; each fetch replaces that room's list.
     */
    var roomOccupantsMap = mutableStateMapOf<String, List<String>>()
    var isFetchingOccupants by mutableStateOf(false)
    var isRefreshingRooms by mutableStateOf(false)
    /**
     * The room currently being joined, or null. isJoiningRoom is derived from it, so clearing this
     * field also ends the joining state.
     */
    var joiningRoomJid by mutableStateOf<String?>(null)
    val isJoiningRoom get() = joiningRoomJid != null

    /**
     * Profile fields are seeded from the accepted snapshot so screens show the last known values
     * before any network load. Without a snapshot they fall back to "", 0 and "en".
     */
    var myNickname by mutableStateOf(cachedProfile?.nickname ?: "")
    var myBio by mutableStateOf(cachedProfile?.bio ?: "")
    var myAvatar by mutableStateOf<ByteArray?>(cachedProfile?.avatar)
    var uiLanguage by mutableStateOf(cachedProfile?.language ?: "en")
        internal set
    var profileGender by mutableStateOf(cachedProfile?.gender ?: "")
        internal set
    /**
     * A birth value of 0 means unknown. The load paths only overwrite these fields with values
     * above 0.
     */
    var profileBirthDay by mutableStateOf(cachedProfile?.birthDay ?: 0)
        internal set
    var profileBirthMonth by mutableStateOf(cachedProfile?.birthMonth ?: 0)
        internal set
    var profileBirthYear by mutableStateOf(cachedProfile?.birthYear ?: 0)
        internal set
    var profileInterests by mutableStateOf(cachedProfile?.interests ?: emptyList())
        internal set
    var profileRecoveryEmail by mutableStateOf(cachedProfile?.recoveryEmail ?: "")
        internal set
    var passwordChangeMessage by mutableStateOf<String?>(null)
        private set
    var recommendedCards by mutableStateOf<List<RecommendedCard>>(emptyList())
        private set
    var isLoadingRecommendations by mutableStateOf(false)
        private set
    /**
     * Starts blank and is filled from settings, from the bookmark profile, or from the local part
     * of the JID.
     */
    var defaultMucNickname by mutableStateOf("")
        internal set
    /**
     * Audio-stage summaries observed by the UI, keyed by room JID.
     */
    val roomAudioStageSummaries = mutableStateMapOf<String, RoomAudioStageSummary>()
    /**
     * Fetch times in milliseconds that drive the 30-second TTL. The loading set stops a room from
     * being requested twice while a request is in flight. Neither collection is observable.
     */
    internal val roomAudioStageSummaryFetchedAt = mutableMapOf<String, Long>()
    internal val roomAudioStageSummaryLoading = mutableSetOf<String>()

    /**
     * Written only by checkAdminPermissions.
     */
    var hasAdminPermissions by mutableStateOf(false)
        private set

    // Search
    var globalSearchResults by mutableStateOf<List<ChatMessage>>(emptyList())
    var isSearchingMessages by mutableStateOf(false)

    init {
        // Each new non-null authenticated JID triggers a profile load and an admin check. Because
        // of distinctUntilChanged, the same JID emitted again does nothing, while a switch to
        // another account reloads.
        viewModelScope.launch {
            xmppManager.authenticatedUserJid
                .filterNotNull()
                .distinctUntilChanged()
                .collect {
                    loadMyProfile()
                    checkAdminPermissions()
                }
        }
        viewModelScope.launch {
            // Each new positive revision re-runs the admin check; a revision of 0 is ignored.
            xmppManager.sessionReadyRevision
                .filter { it > 0 }
                .distinctUntilChanged()
                .collect {
                    checkAdminPermissions()
                }
        }
        viewModelScope.launch {
            xmppManager.settingsRepository.settingsFlow.collect { settings ->
                // The profile's language is the app's, so a save that leaves it alone keeps it.
                uiLanguage = settings.uiLanguage
                // Settings only fill the MUC nickname while it is still blank, taking the text
                // before '@' and '/'. Example: "alice@host/phone" gives "alice". Later settings
                // emissions never overwrite a nickname that is already set.
                if (defaultMucNickname.isBlank()) {
                    defaultMucNickname = settings.lastUsername.substringBefore('@').substringBefore('/')
                }
            }
        }
    }

    /**
     * Returns quietly without an authenticated JID. Inside coroutineScope, the bookmark fetch and
     * the photo fetch run in parallel on IO. The bookmark results are then applied on the
     * launching main dispatcher, and the function completes only after both children finish.
     */
    internal fun loadMyProfile() {
        viewModelScope.launch {
            val myJid = xmppManager.authenticatedUserJid.value ?: return@launch
            coroutineScope {
                val bookmarkProfile = async(Dispatchers.IO) {
                    xmppManager.getBookmarkProfile()
                }
                val cloudProfile = async(Dispatchers.IO) {
                    val cloudVersion = async(Dispatchers.IO) { xmppManager.getPhotosVersion() }.await()
                    // The photo is downloaded only when the photos version is at least 1. A failed
                    // download yields null and leaves the current avatar as it is.
                    if (cloudVersion >= 1) {
                        val avatar = runCatching { xmppManager.downloadUserPhoto(myJid) }.getOrNull()
                        if (avatar != null) {
                            // The file is read on IO, then the state update and snapshot write are
                            // switched to Main.
                            val bytes = avatar.file.readBytes()
                            withContext(Dispatchers.Main) {
                                myAvatar = bytes
                                persistProfileSnapshot(myJid)
                            }
                        }
                    }
                }

                // Each remote field replaces local state only when it is non-blank or positive, so
                // empty remote values never wipe cached ones. defaultMucNickname is taken whenever
                // it is non-null, even if blank, and is then refilled from the JID's local part if
                // it ends up blank.
                bookmarkProfile.await()?.let { profile ->
                    val hadCachedProfile = cachedProfile != null
                    if (profile.nickname.isNotBlank()) myNickname = profile.nickname
                    if (profile.bio.isNotBlank()) myBio = profile.bio
                    if (profile.gender.isNotBlank()) profileGender = profile.gender
                    if (profile.birthDay > 0) profileBirthDay = profile.birthDay
                    if (profile.birthMonth > 0) profileBirthMonth = profile.birthMonth
                    if (profile.birthYear > 0) profileBirthYear = profile.birthYear
                    if (profile.interests.isNotEmpty()) profileInterests = profile.interests
                    if (profile.recoveryEmail.isNotBlank()) profileRecoveryEmail = profile.recoveryEmail
                    profile.defaultMucNickname?.let {
                        defaultMucNickname = it
                    }
                    if (defaultMucNickname.isBlank()) {
                        defaultMucNickname = myJid.substringBefore('@').substringBefore('/')
                    }
                    // The language is written both to the UI state and to the settings repository,
                    // whose collector in init will then report the same value.
                    if (profile.languageCode.isNotBlank()) {
                        uiLanguage = profile.languageCode
                        xmppManager.settingsRepository.setLanguage(profile.languageCode)
                    }
                    persistProfileSnapshot(myJid)
                    // Presence "online" is sent only when no matching cached snapshot existed and
                    // the bookmark holds a nickname.
                    if (!hadCachedProfile && profile.nickname.isNotBlank()) {
                        updatePresence(org.jivesoftware.smack.packet.Presence.Mode.available, "online")
                    }
                }
                // Runs after the bookmark values are applied, so values from the ad-hoc status
                // form take precedence. Awaiting cloudProfile afterwards keeps the photo load
                // inside this scope.
                loadAnonymousProfile()
                cloudProfile.await()
            }
        }
    }

    /**
     * The domain comes from the JID: "alice@host/phone" gives "host", and a JID without '@' gives
     * "" and returns. Any exception is caught by runCatching, leaving the fields assigned before
     * the failure in place.
     */
    internal suspend fun loadAnonymousProfile() {
        val myJid = xmppManager.authenticatedUserJid.value ?: return
        val domain = myJid.substringAfter("@", "").substringBefore("/")
        if (domain.isBlank()) return
        runCatching {
            val form = xmppManager.executeAdHocCommand(domain, "talk24-anon/status")
            val values = form?.fields?.associate { field ->
                field.fieldName to field.valuesAsString
            }.orEmpty()
            // Gender is accepted only when it is exactly "male" or "female"; otherwise the current
            // value stays.
            profileGender = values["profile_gender"]
                ?.firstOrNull()
                ?.takeIf { it == "male" || it == "female" }
                ?: profileGender
            profileBirthYear = values["profile_birth_year"]?.firstOrNull()?.toIntOrNull()?.takeIf { it > 0 } ?: profileBirthYear
            profileBirthMonth = values["profile_birth_month"]?.firstOrNull()?.toIntOrNull()?.takeIf { it > 0 } ?: profileBirthMonth
            profileBirthDay = values["profile_birth_day"]?.firstOrNull()?.toIntOrNull()?.takeIf { it > 0 } ?: profileBirthDay
            // Interests are normalised first; an empty result keeps the previous list.
            profileInterests = ProfileInterests.normalize(values["profile_interests"].orEmpty()).ifEmpty { profileInterests }
            // Unlike the other fields, the recovery email is replaced even when the form omits it,
            // and then becomes empty.
            profileRecoveryEmail = values["profile_recovery_email"]?.firstOrNull().orEmpty()
        }
    }

    /**
     * The default argument reads the JID at call time. A blank JID writes nothing, and the
     * resource is stripped so the stored JID matches the check in cachedProfile.
     */
    internal fun persistProfileSnapshot(jid: String = xmppManager.authenticatedUserJid.value.orEmpty()) {
        if (jid.isBlank()) return
        xmppManager.uiSnapshotCache.writeProfile(
            ProfileSnapshot(
                jid = jid.substringBefore('/'),
                nickname = myNickname,
                bio = myBio,
                avatar = myAvatar,
                language = uiLanguage,
                gender = profileGender,
                birthDay = profileBirthDay,
                birthMonth = profileBirthMonth,
                birthYear = profileBirthYear,
                interests = profileInterests,
                recoveryEmail = profileRecoveryEmail
            )
        )
    }

    /**
     * Defaults reuse the current state, so callers pass only what changed. The order is: migrate
     * group-chat nicknames, compare against the old state, write the photo, vCard, bookmark and
     * anonymous profile on IO, then update state, settings, snapshot and presence, and rejoin
     * rooms on Main. If an IO step throws, the coroutine ends before the local state is updated.
     */
    fun updateMyProfile(
        nick: String,
        bio: String,
        avatar: ByteArray? = null,
        languageCode: String = uiLanguage,
        mucNick: String = defaultMucNickname,
        gender: String = profileGender,
        birthDay: Int = profileBirthDay,
        birthMonth: Int = profileBirthMonth,
        birthYear: Int = profileBirthYear,
        interests: List<String> = profileInterests,
        recoveryEmail: String = profileRecoveryEmail,
        presenceMode: org.jivesoftware.smack.packet.Presence.Mode? = null,
        status: String? = null
    ) {
        viewModelScope.launch {
            val currentMucNick = defaultMucNickname
            val migratedGroupChats = xmppManager.migrateOwnGroupChatsNicknameChange(nick, mucNick)
            // Compared against the state from before this save. Any avatar counts as a change,
            // while the MUC nickname is not part of the comparison.
            val profileChanged = nick != myNickname ||
                bio != myBio ||
                avatar != null ||
                languageCode != uiLanguage ||
                gender != profileGender ||
                birthDay != profileBirthDay ||
                birthMonth != profileBirthMonth ||
                birthYear != profileBirthYear ||
                interests != profileInterests ||
                recoveryEmail != profileRecoveryEmail
            withContext(Dispatchers.IO) {
                if (avatar != null) {
                    xmppManager.uploadUserPhoto(avatar)
                }
                // Nickname and bio go to the vCard, where contacts (and the next login) read them.
                xmppManager.updateMyProfile(nick, bio, null, languageCode)
                // Always sync the profile to the bookmark storage
                xmppManager.saveBookmarkProfile(
                    nickname = nick,
                    bio = bio,
                    languageCode = languageCode,
                    defaultMucNickname = mucNick,
                    gender = gender,
                    birthDay = birthDay,
                    birthMonth = birthMonth,
                    birthYear = birthYear,
                    interests = interests,
                    recoveryEmail = recoveryEmail
                )
                // Every field except the bio and the MUC nickname also goes to
                // persistAnonymousProfile.
                xmppManager.persistAnonymousProfile(
                    nickname = nick,
                    language = languageCode,
                    gender = gender,
                    birthDay = birthDay,
                    birthMonth = birthMonth,
                    birthYear = birthYear,
                    interests = interests,
                    recoveryEmail = recoveryEmail
                )
            }
            withContext(Dispatchers.Main) {
                myNickname = nick
                myBio = bio
                if (avatar != null) {
                    myAvatar = avatar
                }
                uiLanguage = languageCode
                defaultMucNickname = mucNick
                profileGender = gender
                profileBirthDay = birthDay
                profileBirthMonth = birthMonth
                profileBirthYear = birthYear
                profileInterests = interests
                profileRecoveryEmail = recoveryEmail
                xmppManager.settingsRepository.setLanguage(languageCode)
                val myJid = xmppManager.authenticatedUserJid.value
                persistProfileSnapshot(myJid.orEmpty())
                // Presence is refreshed when the profile changed, when no status is set, or when
                // the status is neither "online" nor the new nickname. For example, an unchanged
                // profile with status "online" sends nothing. A status chosen in this save is sent
                // again instead, so it is the one that stays.
                val shouldRefreshPresence = profileChanged ||
                    currentPresence.value.status.isNullOrBlank() ||
                    (nick.isNotBlank() && currentPresence.value.status != "online" && currentPresence.value.status != nick)
                // An explicit status wins and is sent with the given mode, which may be null.
                if (status != null) {
                    updatePresence(presenceMode, status)
                } else if (shouldRefreshPresence) {
                    updatePresence(org.jivesoftware.smack.packet.Presence.Mode.available, nick.takeIf { it.isNotBlank() } ?: "online")
                }
                // Every joined room is rejoined when the migration reports a change, or when the
                // MUC nickname becomes a different non-blank value. Example: "alice" changed to
                // "al" rejoins; changed to "" it does not, unless a migration happened.
                if (migratedGroupChats || (mucNick.isNotBlank() && mucNick != currentMucNick)) {
                    joinedRooms.value.forEach(xmppManager::rejoinRoom)
                }
            }
        }
    }

    /**
     * Checks run locally before the server is contacted. The message is cleared first so the UI
     * sees only the latest result. A password must have at least 8 characters, so "abc12345"
     * passes that check and "abc1234" does not.
     */
    fun changePassword(
        oldPassword: String,
        newPassword: String,
        confirmPassword: String
    ) {
        viewModelScope.launch {
            passwordChangeMessage = null
            if (newPassword.length < 8) {
                passwordChangeMessage = xmppManager.appString(R.string.error_registration_weak_password)
                return@launch
            }
            if (newPassword != confirmPassword) {
                passwordChangeMessage = xmppManager.appString(R.string.error_password_confirm_mismatch)
                return@launch
            }
            runCatching {
                xmppManager.changePassword(oldPassword, newPassword)
            }.onSuccess {
                passwordChangeMessage = xmppManager.appString(R.string.password_change_success)
            }.onFailure { error ->
                passwordChangeMessage = xmppManager.userSafeError(error)
            }
        }
    }

    fun clearPasswordChangeMessage() {
        passwordChangeMessage = null
    }

    /**
     * Needs a live connection for the domain. Each value of the "items" field is parsed into a
     * card, and values that fail to parse are dropped. A missing form gives an empty list, and any
     * failure also clears the list.
     */
    fun refreshRecommendations() {
        viewModelScope.launch {
            val domain = xmppManager.connection?.xmppServiceDomain?.toString() ?: return@launch
            isLoadingRecommendations = true
            runCatching {
                val form = xmppManager.executeAdHocCommand(domain, "talk24-recommendations/list")
                form?.fields
                    ?.firstOrNull { it.fieldName == "items" }
                    ?.values
                    ?.mapNotNull { RecommendedCard.parse(it.toString()) }
                    .orEmpty()
            }.onSuccess { cards ->
                recommendedCards = cards
            }.onFailure {
                recommendedCards = emptyList()
            }
            isLoadingRecommendations = false
        }
    }

    /**
     * Makes up to three attempts, waiting 900 ms after the first and 1800 ms after the second. The
     * user's and the domain's command lists are checked with isManagementCommandNode, and
     * discovery errors count as no commands. The store permissions command is tried only when
     * nothing is advertised. After three misses the flag is set to false.
     */
    internal fun checkAdminPermissions() {
        viewModelScope.launch {
            repeat(3) { attempt ->
                val conn = xmppManager.connection
                // Returning here leaves hasAdminPermissions at its previous value.
                if (conn == null || !conn.isAuthenticated) return@launch
                
                val bareJid = conn.user?.asBareJid()?.toString()
                val domain = conn.xmppServiceDomain?.toString()
                
                val userCommands = if (!bareJid.isNullOrBlank()) {
                    runCatching { xmppManager.discoverAdHocCommands(bareJid) }.getOrNull()
                } else null
                val domainCommands = if (!domain.isNullOrBlank()) {
                    runCatching { xmppManager.discoverAdHocCommands(domain) }.getOrNull()
                } else null
                
                val hasManagementAdvertisement =
                    userCommands.orEmpty().any { it.node.isManagementCommandNode() } ||
                        domainCommands.orEmpty().any { it.node.isManagementCommandNode() }
                val hasStoreAccess = if (!hasManagementAdvertisement && !domain.isNullOrBlank()) {
                    // Try the store permissions command directly: success means this account is an admin.
                    runCatching { xmppManager.executeAdHocCommand(domain, "talk24-store/permissions") }.isSuccess
                } else {
                    false
                }

                if (hasManagementAdvertisement || hasStoreAccess) {
                    hasAdminPermissions = true
                    return@launch
                }
                
                if (attempt < 2) delay(900L * (attempt + 1))
            }
            hasAdminPermissions = false
        }
    }

    /**
     * The presence type is always available; the mode and status are passed through unchanged.
     */
    fun updatePresence(mode: org.jivesoftware.smack.packet.Presence.Mode?, status: String?) {
        xmppManager.updatePresence(org.jivesoftware.smack.packet.Presence.Type.available, mode, status)
    }

    fun addContact() {
        // A blank JID is ignored and leaves the form as it is.
        if (newContactJid.isBlank()) return
        xmppManager.addContact(newContactJid, if (newContactName.isBlank()) null else newContactName)
        newContactJid = ""
        newContactName = ""
    }

    fun removeContact(jid: String) {
        xmppManager.removeContact(jid)
    }

    /**
     * Does nothing for a blank room JID. The form is cleared and the dialog closed only after
     * onJoined receives the JID returned by the manager. A blank result, or an exception, leaves
     * the form filled in so the user can retry.
     */
    fun joinRoom(onJoined: (String) -> Unit) {
        if (newRoomJid.isBlank()) return
        viewModelScope.launch {
            roomJoinError = null
            joiningRoomJid = newRoomJid
            runCatching {
                xmppManager.joinRoom(
                    roomJidRaw = newRoomJid,
                    nickname = newRoomNickname.takeIf { it.isNotBlank() },
                    password = newRoomPassword.takeIf { it.isNotBlank() }
                )
            }.onSuccess { targetJid ->
                joiningRoomJid = null
                if (targetJid.isBlank()) {
                    roomJoinError = "join_failed_generic"
                } else {
                    onJoined(targetJid)
                    newRoomJid = ""
                    newRoomNickname = ""
                    newRoomPassword = ""
                    showJoinDialogRequested = false
                }
            }.onFailure { error ->
                joiningRoomJid = null
                roomJoinError = xmppManager.userSafeError(error)
            }
        }
    }

    /**
     * The form fields stay untouched on success. A not_authorized error pre-fills the form with
     * this room, clears the password and requests the join dialog so the user can enter one.
     */
    fun joinDiscoveredRoom(
        roomJid: String,
        nickname: String?,
        password: String? = null,
        onJoined: (String) -> Unit
    ) {
        viewModelScope.launch {
            roomJoinError = null
            joiningRoomJid = roomJid
            runCatching {
                xmppManager.joinRoom(roomJid, nickname, password)
            }.onSuccess { targetJid ->
                joiningRoomJid = null
                if (targetJid.isBlank()) {
                    roomJoinError = "join_failed_generic"
                } else {
                    onJoined(targetJid)
                }
            }.onFailure { error ->
                joiningRoomJid = null
                roomJoinError = xmppManager.userSafeError(error)
                if (error is org.jivesoftware.smack.XMPPException.XMPPErrorException &&
                    error.stanzaError?.condition == org.jivesoftware.smack.packet.StanzaError.Condition.not_authorized
                ) {
                    newRoomJid = roomJid
                    newRoomPassword = ""
                    showJoinDialogRequested = true
                }
            }
        }
    }

    fun saveRoom(roomJid: String, roomName: String?) {
        // Failures are swallowed, and no status is reported back.
        viewModelScope.launch { runCatching { xmppManager.saveRoom(roomJid, roomName) } }
    }

    fun removeSavedRoom(roomJid: String) {
        viewModelScope.launch { runCatching { xmppManager.removeSavedRoom(roomJid) } }
    }

    /**
     * isFetchingOccupants is a single flag shared by all rooms.
     */
    fun fetchRoomOccupants(roomJid: String) {
        viewModelScope.launch {
            isFetchingOccupants = true
            val occupants = xmppManager.getRoomOccupants(roomJid)
            roomOccupantsMap[roomJid] = occupants
            isFetchingOccupants = false
        }
    }

    fun refreshDiscoverRooms() {
        viewModelScope.launch {
            // Since the check and the set run on the main dispatcher with no suspension between
            // them, a call made while a refresh is running returns at once. The flag is held for
            // two seconds after the forced discovery returns.
            if (isRefreshingRooms) return@launch
            isRefreshingRooms = true
            xmppManager.refreshRoomDiscovery(force = true)
            // Keep the refreshing flag set for a short while.
            delay(2000)
            isRefreshingRooms = false
        }
    }

    fun refreshRoomAudioStageSummaries(roomJids: Collection<String>, force: Boolean = false) {
        val now = System.currentTimeMillis()
        val targetRooms = roomJids
            .map { it.trim() }
            .filter { it.contains("@") }
            .distinct()
            .filterNot { it in roomAudioStageSummaryLoading }
            .filter { roomJid ->
                force || !roomAudioStageSummaries.containsKey(roomJid) || now - (roomAudioStageSummaryFetchedAt[roomJid] ?: 0L) >= AUDIO_STAGE_SUMMARY_TTL_MS
            }
            .take(AUDIO_STAGE_SUMMARY_BATCH_LIMIT)
        if (targetRooms.isEmpty()) return

        // Rooms are marked as loading before the coroutine starts, so a call arriving meanwhile
        // skips them. They are fetched one after another on IO. A failure stores a default
        // summary, so the room still gets a timestamp and waits out the TTL.
        roomAudioStageSummaryLoading.addAll(targetRooms)
        viewModelScope.launch(Dispatchers.IO) {
            targetRooms.forEach { roomJid ->
                val summary = runCatching { fetchRoomAudioStageSummary(roomJid) }
                    .getOrDefault(RoomAudioStageSummary())
                withContext(Dispatchers.Main) {
                    roomAudioStageSummaries[roomJid] = summary
                    roomAudioStageSummaryFetchedAt[roomJid] = System.currentTimeMillis()
                    roomAudioStageSummaryLoading.remove(roomJid)
                }
            }
        }
    }

    internal suspend fun fetchRoomAudioStageSummary(roomJid: String): RoomAudioStageSummary {
        val domain = roomJid.substringAfter("@", "").trim()
            .removePrefix("conference.")
            .ifBlank { roomJid.substringAfter("@", "").trim() }
        if (domain.isBlank()) return RoomAudioStageSummary()
        val form = xmppManager.executeAdHocCommand(
            jid = domain,
            node = "talk24-room-audio-stage/status",
            answers = mapOf("room_jid" to listOf(roomJid))
        )
        return RoomAudioStageSummary(
            enabled = formValue(form, "enabled").equals("true", ignoreCase = true),
            live = formValue(form, "live").equals("true", ignoreCase = true)
        )
    }

    fun refreshRoomAvatars(roomJids: Collection<String>) {
        xmppManager.refreshRoomAvatars(roomJids)
    }

    fun leaveRoom(roomJid: String) {
        viewModelScope.launch { runCatching { xmppManager.leaveRoom(roomJid) } }
    }

    fun deleteChat(contactJid: String, isGroupChat: Boolean) {
        xmppManager.deleteChat(contactJid, isGroupChat)
    }

    fun deleteChats(chats: List<OpenChatThread>) {
        xmppManager.deleteChats(chats)
    }

    /**
     * This is a suspend function, so it must be called from a coroutine; it returns the file
     * produced by the manager.
     */
    suspend fun exportChatsToTextFile(chats: List<OpenChatThread>): java.io.File {
        return xmppManager.exportChatsToTextFile(chats)
    }

    fun toggleChatPin(jid: String) {
        xmppManager.toggleChatPin(jid)
    }

    fun respondToRoomInvitation(messageId: Long, inviterJid: String?, roomName: String, accepted: Boolean) {
        viewModelScope.launch {
            xmppManager.respondToRoomInvitation(
                messageId = messageId,
                inviterJid = inviterJid,
                roomName = roomName,
                accepted = accepted
            )
        }
    }

    /**
     * A blank query clears the results at once without searching. Otherwise the results are
     * replaced when the search returns.
     */
    fun searchMessages(query: String) {
        if (query.isBlank()) {
            globalSearchResults = emptyList()
            return
        }
        viewModelScope.launch {
            isSearchingMessages = true
            globalSearchResults = xmppManager.searchMessages(query)
            isSearchingMessages = false
        }
    }

    fun clearAllChats() {
        xmppManager.clearAllChats()
    }

    fun deleteCallLogEntry(messageId: Long) {
        xmppManager.deleteCallLogEntry(messageId)
    }

    fun clearCallLog() {
        xmppManager.clearCallLog()
    }

    fun acceptSubscription(jid: org.jxmpp.jid.Jid) {
        viewModelScope.launch { xmppManager.acceptSubscription(jid) }
    }

    fun rejectSubscription(jid: org.jxmpp.jid.Jid) {
        viewModelScope.launch { xmppManager.rejectSubscription(jid) }
    }

    /**
     * A single refresh call fetches at most 30 rooms, and a stored summary counts as fresh for 30
     * seconds.
     */
    private companion object {
        const val AUDIO_STAGE_SUMMARY_BATCH_LIMIT = 30
        const val AUDIO_STAGE_SUMMARY_TTL_MS = 30_000L
    }
}
