/*
 * Backs a settings screen by keeping each stored preference in its own Compose state field for
 * editing, copied from the repository once in init and written back as a whole AppSettings by
 * save(). It also exposes XmppManager state as StateFlows, loads the user's vCard once an
 * authenticated JID appears, and runs ad-hoc commands against the stored host to list or remove
 * trusted devices and to delete the account. Loading and error fields report those network calls,
 * and the guard flags stop a second profile save or account deletion from starting while one is
 * running.
 */
package org.zentadex.talk24.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.data.AppSettingsRepository
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.AdminCapabilities
import org.zentadex.talk24.model.ConversationControl
import org.zentadex.talk24.model.ServerService
import org.zentadex.talk24.util.toUsername

/**
 * Every coroutine launched below runs in viewModelScope, so all of them are cancelled when the
 * view model is cleared.
 */
class SettingsViewModel(
    private val settingsRepository: AppSettingsRepository,
    private val xmppManager: XmppManager
) : ViewModel() {
    /**
     * Eagerly, because save() and the device commands read settings.value (credentials, host)
     * without any screen collecting it.
     */
    private val _settings = settingsRepository.settingsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    val settings: StateFlow<AppSettings> = _settings
    /**
     * Each of these flows follows an XmppManager flow only while something collects it, and keeps
     * it alive 5000 ms after the last collector leaves. Until the first value arrives, each
     * reports the empty default given here.
     */
    val serverServices: StateFlow<List<ServerService>> = xmppManager.serverServices
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val adminCapabilities: StateFlow<AdminCapabilities> = xmppManager.adminCapabilities
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), AdminCapabilities())
    val conversationControls: StateFlow<Map<String, ConversationControl>> = xmppManager.conversationControls
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())
    val blockedJids: StateFlow<Set<String>> = xmppManager.blockedJids
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    /**
     * combine emits only after both the roster and the open chats have produced a value, and then
     * rebuilds the list whenever either changes; before that the list stays empty.
     */
    val conversationItems: StateFlow<List<ConversationControlUiItem>> = combine(
        xmppManager.rosterFlow,
        xmppManager.openChatsFlow
    ) { roster, openChats ->
        buildConversationItems(roster, openChats)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    var host by mutableStateOf("")
    var mucHost by mutableStateOf("")
    /**
     * The port is held as text so it can back an editable field; init fills it with the stored
     * number converted to a string.
     */
    var port by mutableStateOf("")

    /**
     * These defaults are placeholders that init overwrites with the stored values after the
     * repository's first emission.
     */
    var notificationsEnabled by mutableStateOf(true)
    var defaultMucNickname by mutableStateOf("")
    var enableClickableLinks by mutableStateOf(true)
    var primaryColor by mutableIntStateOf(0xFF6200EE.toInt())
    var useDynamicTheming by mutableStateOf(true)
    var themeMode by mutableStateOf("system")
    var bubbleStyle by mutableStateOf("Rounded")
    var fontSizeMultiplier by mutableFloatStateOf(1.0f)
    var uiLanguage by mutableStateOf("en")
    var showAvatarsInChat by mutableStateOf(true)
    var enableSwipeToReply by mutableStateOf(true)
    var showQuickSwitcher by mutableStateOf(true)
    var enableChatHistory by mutableStateOf(true)
    /**
     * Kept as a string so partial input can be edited; save() parses it with toIntOrNull and falls
     * back to 500, so "" or "abc" is stored as 500.
     */
    var maxHistoryMessages by mutableStateOf("500")
    var limitOneImagePerMessage by mutableStateOf(true)
    var deduplicateImagesInChat by mutableStateOf(true)
    var enableMessageCarbons by mutableStateOf(true)
    var enableDeliveryReceipts by mutableStateOf(true)
    var enableGifLibrary by mutableStateOf(true)
    var voiceCallRingtoneEnabled by mutableStateOf(true)
    var voiceCallVibrationEnabled by mutableStateOf(true)
    var voiceCallRingtoneMode by mutableStateOf("default")

    /**
     * Becomes true only after init has copied the stored settings into the fields above; before
     * that, those fields still hold the declared defaults.
     */
    var settingsLoaded by mutableStateOf(false)
        private set

    var trustedDevices by mutableStateOf<List<TrustedDeviceUiItem>>(emptyList())
        private set
    var trustedDevicesLoading by mutableStateOf(false)
        private set
    var trustedDevicesError by mutableStateOf<String?>(null)
        private set
    var accountDeletionLoading by mutableStateOf(false)
        private set
    var accountDeletionError by mutableStateOf<String?>(null)
        private set

    var myNickname by mutableStateOf("")
    var myBio by mutableStateOf("")
    var myAvatar by mutableStateOf<ByteArray?>(null)
    var isSavingProfile by mutableStateOf(false)

    /**
     * Reads first() from the repository flow rather than _settings.value, because the eager
     * StateFlow may still hold its AppSettings() initial value at this point.
     */
    init {
        viewModelScope.launch {
            val initial = settingsRepository.settingsFlow.first()
            host = initial.host
            mucHost = initial.mucHost
            port = initial.port.toString()
            notificationsEnabled = initial.notificationsEnabled
            defaultMucNickname = initial.defaultMucNickname
            enableClickableLinks = initial.enableClickableLinks
            primaryColor = initial.primaryColor
            useDynamicTheming = initial.useDynamicTheming
            themeMode = initial.themeMode
            bubbleStyle = initial.bubbleStyle
            fontSizeMultiplier = initial.fontSizeMultiplier
            uiLanguage = initial.uiLanguage
            showAvatarsInChat = initial.showAvatarsInChat
            enableSwipeToReply = initial.enableSwipeToReply
            showQuickSwitcher = initial.showQuickSwitcher
            enableChatHistory = initial.enableChatHistory
            maxHistoryMessages = initial.maxHistoryMessagesPerChat.toString()
            limitOneImagePerMessage = initial.limitOneImagePerMessage
            deduplicateImagesInChat = initial.deduplicateImagesInChat
            enableMessageCarbons = initial.enableMessageCarbons
            enableDeliveryReceipts = initial.enableDeliveryReceipts
            enableGifLibrary = initial.enableGifLibrary
            voiceCallRingtoneEnabled = initial.voiceCallRingtoneEnabled
            voiceCallVibrationEnabled = initial.voiceCallVibrationEnabled
            voiceCallRingtoneMode = initial.voiceCallRingtoneMode

            // loadMyProfile only starts collecting, so settingsLoaded becomes true before any
            // vCard has arrived.
            loadMyProfile()
            settingsLoaded = true
        }
    }

    /**
     * For each non-null JID emitted, this fetches the vCard; a null vCard leaves the previous
     * profile fields untouched. The nickname falls back to the username derived from the JID, and
     * the bio falls back to an empty DESC field.
     */
    private fun loadMyProfile() {
        xmppManager.authenticatedUserJid
            .filterNotNull()
            .onEach { jid ->
                val vCard = xmppManager.getVCard(jid)
                if (vCard != null) {
                    myNickname = vCard.nickName ?: jid.toUsername()
                    myBio = vCard.getField("DESC") ?: ""
                    myAvatar = vCard.avatar
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * Changes only the in-memory avatar; the server receives it on the next saveProfile().
     */
    fun updateAvatar(bytes: ByteArray?) {
        myAvatar = bytes
    }

    /**
     * The early return blocks re-entry while a save is running, and the finally clears the flag
     * whether the profile update and save() succeed or throw.
     */
    fun saveProfile() {
        if (isSavingProfile) return
        viewModelScope.launch {
            isSavingProfile = true
            try {
                xmppManager.updateMyProfile(myNickname, myBio, myAvatar, uiLanguage)
                // For example, with a blank default group nickname and a profile nickname "sam",
                // the saved settings get "sam" as the default MUC nickname.
                if (defaultMucNickname.isBlank()) defaultMucNickname = myNickname
                save()
            } finally {
                isSavingProfile = false
            }
        }
    }

    /**
     * Joins the current values of the same preference fields save() writes into one "|"-separated
     * string, so a caller can compare two signatures to detect any change. The default color, for
     * example, appears as -10354450. When called inside a Compose snapshot reader, it also
     * registers a read of each of these states.
     */
    fun autoSaveSignature(): String {
        return listOf(
            notificationsEnabled,
            defaultMucNickname,
            enableClickableLinks,
            primaryColor,
            useDynamicTheming,
            themeMode,
            bubbleStyle,
            fontSizeMultiplier,
            uiLanguage,
            showAvatarsInChat,
            enableSwipeToReply,
            showQuickSwitcher,
            enableChatHistory,
            maxHistoryMessages,
            limitOneImagePerMessage,
            deduplicateImagesInChat,
            enableMessageCarbons,
            enableDeliveryReceipts,
            enableGifLibrary,
            voiceCallRingtoneEnabled,
            voiceCallVibrationEnabled,
            voiceCallRingtoneMode,
        ).joinToString("|")
    }

    /**
     * Builds a complete AppSettings: isConfigured is forced true, credential and presence fields
     * are copied from settings.value, and the rest come from the editable fields. Any AppSettings
     * property not named here takes its constructor default.
     */
    fun save(refreshCapabilities: Boolean = false) {
        viewModelScope.launch {
            settingsRepository.updateSettings(
                AppSettings(
                    isConfigured = true,
                    notificationsEnabled = notificationsEnabled,
                    lastUsername = settings.value.lastUsername,
                    lastPassword = settings.value.lastPassword,
                    lastPresenceMode = settings.value.lastPresenceMode,
                    lastStatusText = settings.value.lastStatusText,
                    autoLogin = settings.value.autoLogin,
                    uiLanguage = uiLanguage,
                    defaultMucNickname = defaultMucNickname,
                    enableClickableLinks = enableClickableLinks,
                    primaryColor = primaryColor,
                    useDynamicTheming = useDynamicTheming,
                    bubbleStyle = bubbleStyle,
                    fontSizeMultiplier = fontSizeMultiplier,
                    showAvatarsInChat = showAvatarsInChat,
                    enableSwipeToReply = enableSwipeToReply,
                    showQuickSwitcher = showQuickSwitcher,
                    themeMode = themeMode,
                    enableChatHistory = enableChatHistory,
                    maxHistoryMessagesPerChat = maxHistoryMessages.toIntOrNull() ?: 500,
                    limitOneImagePerMessage = limitOneImagePerMessage,
                    deduplicateImagesInChat = deduplicateImagesInChat,
                    enableMessageCarbons = enableMessageCarbons,
                    enableDeliveryReceipts = enableDeliveryReceipts,
                    enableGifLibrary = enableGifLibrary,
                    voiceCallRingtoneEnabled = voiceCallRingtoneEnabled,
                    voiceCallVibrationEnabled = voiceCallVibrationEnabled,
                    voiceCallRingtoneMode = voiceCallRingtoneMode
                )
            )
            // These run only after updateSettings returns, so the XMPP side receives the same
            // carbons, receipts and language values that were just stored.
            xmppManager.applyMessageCarbonsPreference(enableMessageCarbons)
            xmppManager.applyDeliveryReceiptsPreference(enableDeliveryReceipts)
            xmppManager.syncCurrentLanguageToProfile()
            if (refreshCapabilities) {
                xmppManager.refreshServerServiceDiscovery()
            }
        }
    }

    /**
     * Starts three independent refreshes without waiting for any of them; only the trusted-device
     * refresh updates state in this class.
     */
    fun refreshCapabilities() {
        xmppManager.refreshServerServiceDiscovery()
        xmppManager.refreshBlockedJids()
        refreshTrustedDevices()
    }

    fun refreshTrustedDevices() {
        viewModelScope.launch {
            trustedDevicesLoading = true
            trustedDevicesError = null
            try {
                // A failed label update is swallowed, so the device list still loads.
                runCatching { xmppManager.updateCurrentDeviceLabel() }
                val form = xmppManager.executeAdHocCommand(
                    settings.value.host,
                    "talk24-device/my-list"
                )
                // If the command throws, the catch stores its message, which may be null, so
                // trustedDevicesError can stay null even after a failure.
                trustedDevices = parseTrustedDevices(form)
            } catch (e: Exception) {
                trustedDevicesError = e.message
            } finally {
                trustedDevicesLoading = false
            }
        }
    }

    /**
     * On success, loading is cleared by the nested refreshTrustedDevices call in its own
     * coroutine. On failure there is no finally, so the catch clears it here.
     */
    fun removeTrustedDevice(deviceId: String) {
        viewModelScope.launch {
            trustedDevicesLoading = true
            trustedDevicesError = null
            try {
                xmppManager.executeAdHocCommand(
                    settings.value.host,
                    "talk24-device/my-remove",
                    mapOf("device_id" to listOf(deviceId))
                )
                refreshTrustedDevices()
            } catch (e: Exception) {
                trustedDevicesError = e.message
                trustedDevicesLoading = false
            }
        }
    }

    /**
     * The accountDeletionLoading check prevents a second deletion request while one is running.
     * onDeleted is called only after the server reports success and logout() returns.
     */
    fun deleteCurrentAccount(
        password: String,
        onDeleted: () -> Unit,
    ) {
        if (accountDeletionLoading) return

        viewModelScope.launch {
            accountDeletionLoading = true
            accountDeletionError = null
            try {
                val form = xmppManager.executeAdHocCommand(
                    settings.value.host,
                    "talk24-account/delete",
                    mapOf(
                        "password" to listOf(password),
                        "confirm_delete" to listOf("true"),
                    )
                )

                // A missing form or field gives "", which fails the "ok" check below. For example,
                // a form with status "OK" passes, while status "error" with an empty message
                // throws "account_deletion_failed".
                val status = form?.getField("status")?.valuesAsString?.firstOrNull().orEmpty()
                val message = form?.getField("message")?.valuesAsString?.firstOrNull().orEmpty()
                if (!status.equals("ok", ignoreCase = true)) {
                    throw IllegalStateException(message.ifBlank { "account_deletion_failed" })
                }

                // Logout runs before onDeleted, so the callback runs after the session is closed.
                xmppManager.logout()
                onDeleted()
            } catch (e: Exception) {
                accountDeletionError = e.message
            } finally {
                accountDeletionLoading = false
            }
        }
    }

    /**
     * This function and the three below delegate straight to XmppManager and change no local
     * state; blockedJids and conversationControls update only through the XmppManager flows.
     */
    fun refreshBlockedJids() {
        xmppManager.refreshBlockedJids()
    }

    fun unblockJid(jid: String) {
        xmppManager.unblockUser(jid)
    }

    fun updateConversationControl(
        conversationId: String,
        isGroupChat: Boolean,
        muteNotifications: Boolean,
        muteMessages: Boolean
    ) {
        xmppManager.updateConversationControl(conversationId, isGroupChat, muteNotifications, muteMessages)
    }

    fun updateConversationCallControl(
        conversationId: String,
        isGroupChat: Boolean,
        muteCalls: Boolean,
        blockCalls: Boolean
    ) {
        xmppManager.updateConversationCallControl(conversationId, isGroupChat, muteCalls, blockCalls)
    }

    /**
     * Reads directly from XmppManager rather than from conversationControls, so the result doesn't
     * depend on that flow being collected.
     */
    fun getConversationControl(conversationId: String, isGroupChat: Boolean): ConversationControl {
        return xmppManager.getConversationControl(conversationId, isGroupChat)
    }
}
