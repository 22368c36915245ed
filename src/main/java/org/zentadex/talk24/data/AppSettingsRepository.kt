/*
 * Persists app settings, per-conversation mute and clear controls, and pinned chats in one
 * Preferences DataStore, and exposes each as a Flow mapped from the same data stream. Readers turn
 * raw preferences into AppSettings, with a default for every missing key. Writers run inside
 * DataStore edit blocks, so each read-modify-write of the encoded control text or the pin list is
 * applied as a single transaction. Conversation ids and pinned JIDs are trimmed and lowercased
 * before storage, so lookups against these flows need keys normalized the same way.
 */
package org.zentadex.talk24.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.zentadex.talk24.model.ConversationControl

private const val SETTINGS_STORE_NAME = "app_settings"

/**
 * Every flow and edit in this class goes through this one delegate, so all of these values share
 * the app_settings file and one edit queue.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = SETTINGS_STORE_NAME,
)

/**
 * The string names are what is persisted. Renaming one leaves the saved value unread, and the
 * matching field falls back to its default.
 */
private object Keys {
    val HOST = stringPreferencesKey("host")
    val MUC_HOST = stringPreferencesKey("muc_host")
    val PORT = intPreferencesKey("port")
    val SECURE = booleanPreferencesKey("secure_connection")
    val NOTIFICATIONS = booleanPreferencesKey("notifications_enabled")
    val LAST_USERNAME = stringPreferencesKey("last_username")
    val LAST_PASSWORD = stringPreferencesKey("last_password")
    val UI_LANGUAGE = stringPreferencesKey("ui_language")
    // Holds the whole conversation-control map as a single encoded string in the format of
    // encodeConversationControls.
    val CONVERSATION_CONTROLS = stringPreferencesKey("conversation_controls")
    val DEFAULT_NICKNAME = stringPreferencesKey("default_muc_nickname")
    val ENABLE_CLICKABLE_LINKS = booleanPreferencesKey("enable_clickable_links")
    val PRIMARY_COLOR = intPreferencesKey("primary_color")
    val DYNAMIC_THEMING = booleanPreferencesKey("use_dynamic_theming")
    val THEME_MODE = stringPreferencesKey("theme_mode")
    val BUBBLE_STYLE = stringPreferencesKey("bubble_style")
    val FONT_SIZE = floatPreferencesKey("font_size_multiplier")
    val SHOW_AVATARS = booleanPreferencesKey("show_avatars_in_chat")
    val SWIPE_TO_REPLY = booleanPreferencesKey("enable_swipe_to_reply")
    val QUICK_SWITCHER = booleanPreferencesKey("show_quick_switcher")
    val ENABLE_CHAT_HISTORY = booleanPreferencesKey("enable_chat_history")
    val MAX_HISTORY_MESSAGES = intPreferencesKey("max_history_messages")
    val LIMIT_ONE_IMAGE = booleanPreferencesKey("limit_one_image")
    val DEDUPLICATE_IMAGES = booleanPreferencesKey("deduplicate_images")
    val ENABLE_MESSAGE_CARBONS = booleanPreferencesKey("enable_message_carbons")
    val ENABLE_DELIVERY_RECEIPTS = booleanPreferencesKey("enable_delivery_receipts")
    val LAST_PRESENCE_MODE = stringPreferencesKey("last_presence_mode")
    val LAST_STATUS_TEXT = stringPreferencesKey("last_status_text")
    val PINNED_CHATS = stringPreferencesKey("pinned_chats_list")
    val AUTO_LOGIN = booleanPreferencesKey("auto_login_enabled")
    val ENABLE_GIFS = booleanPreferencesKey("enable_gif_library")
    val VOICE_CALL_RINGTONE = booleanPreferencesKey("voice_call_ringtone_enabled")
    val VOICE_CALL_VIBRATION = booleanPreferencesKey("voice_call_vibration_enabled")
    val VOICE_CALL_RINGTONE_MODE = stringPreferencesKey("voice_call_ringtone_mode")
}

class AppSettingsRepository(private val context: Context) {
    /**
     * Recomputed on every DataStore emission, and each absent key falls back to the literal here.
     * A fresh install therefore reads as secure, notifications on, Arabic UI, 500 history messages
     * and so on. Host, MUC host and port are fixed values and are never read from preferences. The
     * primaryColor default 0xFF6200EE becomes a negative Int after toInt, because its top byte
     * sets the sign bit.
     */
    val settingsFlow: Flow<AppSettings> = context.settingsDataStore.data
        .map { preferences ->
            AppSettings(
                host = "xmpp.example",
                mucHost = "conference.xmpp.example",
                port = AppDefaults.XMPP_PORT,
                secureConnection = preferences[Keys.SECURE] ?: true,
                notificationsEnabled = preferences[Keys.NOTIFICATIONS] ?: true,
                lastUsername = preferences[Keys.LAST_USERNAME].orEmpty(),
                lastPassword = preferences[Keys.LAST_PASSWORD].orEmpty(),
                uiLanguage = preferences[Keys.UI_LANGUAGE] ?: "ar",
                defaultMucNickname = preferences[Keys.DEFAULT_NICKNAME].orEmpty(),
                enableClickableLinks = preferences[Keys.ENABLE_CLICKABLE_LINKS] ?: true,
                primaryColor = preferences[Keys.PRIMARY_COLOR] ?: 0xFF6200EE.toInt(),
                useDynamicTheming = preferences[Keys.DYNAMIC_THEMING] ?: true,
                bubbleStyle = preferences[Keys.BUBBLE_STYLE] ?: "Rounded",
                fontSizeMultiplier = preferences[Keys.FONT_SIZE] ?: 1f,
                showAvatarsInChat = preferences[Keys.SHOW_AVATARS] ?: true,
                enableSwipeToReply = preferences[Keys.SWIPE_TO_REPLY] ?: true,
                showQuickSwitcher = preferences[Keys.QUICK_SWITCHER] ?: true,
                themeMode = preferences[Keys.THEME_MODE] ?: "system",
                enableChatHistory = preferences[Keys.ENABLE_CHAT_HISTORY] ?: true,
                maxHistoryMessagesPerChat = preferences[Keys.MAX_HISTORY_MESSAGES] ?: 500,
                limitOneImagePerMessage = preferences[Keys.LIMIT_ONE_IMAGE] ?: true,
                deduplicateImagesInChat = preferences[Keys.DEDUPLICATE_IMAGES] ?: true,
                enableMessageCarbons = preferences[Keys.ENABLE_MESSAGE_CARBONS] ?: true,
                enableDeliveryReceipts = preferences[Keys.ENABLE_DELIVERY_RECEIPTS] ?: true,
                lastPresenceMode = preferences[Keys.LAST_PRESENCE_MODE] ?: "available",
                lastStatusText = preferences[Keys.LAST_STATUS_TEXT].orEmpty(),
                autoLogin = preferences[Keys.AUTO_LOGIN] ?: true,
                enableGifLibrary = preferences[Keys.ENABLE_GIFS] ?: true,
                voiceCallRingtoneEnabled = preferences[Keys.VOICE_CALL_RINGTONE] ?: true,
                voiceCallVibrationEnabled = preferences[Keys.VOICE_CALL_VIBRATION] ?: true,
                voiceCallRingtoneMode = preferences[Keys.VOICE_CALL_RINGTONE_MODE] ?: "default"
            )
        }

    /**
     * A missing key decodes to an empty map, so conversations without controls have no entry at
     * all.
     */
    val conversationControlsFlow: Flow<Map<String, ConversationControl>> = context.settingsDataStore.data
        .map { preferences -> decodeConversationControls(preferences[Keys.CONVERSATION_CONTROLS].orEmpty()) }

    /**
     * Splitting on commas and dropping blanks turns a missing or empty value into an empty set.
     * For example, "a@x,,b@x" yields {a@x, b@x}.
     */
    val pinnedChatsFlow: Flow<Set<String>> = context.settingsDataStore.data
        .map { preferences ->
            preferences[Keys.PINNED_CHATS]?.split(",")?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        }

    /**
     * Flips membership of the normalized JID: " Bob@X " becomes bob@x, which is added if absent
     * and removed if present. The read and the write happen in one edit block, so two toggles
     * cannot overwrite each other.
     */
    suspend fun toggleChatPin(jid: String) {
        val cleanJid = jid.trim().lowercase()
        context.settingsDataStore.edit { preferences ->
            val currentSet = preferences[Keys.PINNED_CHATS]?.split(",")?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            if (currentSet.contains(cleanJid)) {
                currentSet.remove(cleanJid)
            } else {
                currentSet.add(cleanJid)
            }
            // Removing the last pin writes an empty string, which pinnedChatsFlow reads back as an
            // empty set.
            preferences[Keys.PINNED_CHATS] = currentSet.joinToString(",")
        }
    }

    /**
     * Writes every AppSettings field in one transaction and deletes the host, MUC host and port
     * keys instead of writing them, since settingsFlow never reads them. Conversation controls and
     * pinned chats are not touched.
     */
    suspend fun updateSettings(settings: AppSettings) {
        context.settingsDataStore.edit { preferences ->
            preferences.remove(Keys.HOST)
            preferences.remove(Keys.MUC_HOST)
            preferences.remove(Keys.PORT)
            preferences[Keys.SECURE] = settings.secureConnection
            preferences[Keys.NOTIFICATIONS] = settings.notificationsEnabled
            preferences[Keys.LAST_USERNAME] = settings.lastUsername
            preferences[Keys.LAST_PASSWORD] = settings.lastPassword
            preferences[Keys.UI_LANGUAGE] = settings.uiLanguage
            preferences[Keys.DEFAULT_NICKNAME] = settings.defaultMucNickname
            preferences[Keys.ENABLE_CLICKABLE_LINKS] = settings.enableClickableLinks
            preferences[Keys.PRIMARY_COLOR] = settings.primaryColor
            preferences[Keys.DYNAMIC_THEMING] = settings.useDynamicTheming
            preferences[Keys.THEME_MODE] = settings.themeMode
            preferences[Keys.BUBBLE_STYLE] = settings.bubbleStyle
            preferences[Keys.FONT_SIZE] = settings.fontSizeMultiplier
            preferences[Keys.SHOW_AVATARS] = settings.showAvatarsInChat
            preferences[Keys.SWIPE_TO_REPLY] = settings.enableSwipeToReply
            preferences[Keys.QUICK_SWITCHER] = settings.showQuickSwitcher
            preferences[Keys.ENABLE_CHAT_HISTORY] = settings.enableChatHistory
            preferences[Keys.MAX_HISTORY_MESSAGES] = settings.maxHistoryMessagesPerChat
            preferences[Keys.LIMIT_ONE_IMAGE] = settings.limitOneImagePerMessage
            preferences[Keys.DEDUPLICATE_IMAGES] = settings.deduplicateImagesInChat
            preferences[Keys.ENABLE_MESSAGE_CARBONS] = settings.enableMessageCarbons
            preferences[Keys.ENABLE_DELIVERY_RECEIPTS] = settings.enableDeliveryReceipts
            preferences[Keys.LAST_PRESENCE_MODE] = settings.lastPresenceMode
            preferences[Keys.LAST_STATUS_TEXT] = settings.lastStatusText
            preferences[Keys.AUTO_LOGIN] = settings.autoLogin
            preferences[Keys.ENABLE_GIFS] = settings.enableGifLibrary
            preferences[Keys.VOICE_CALL_RINGTONE] = settings.voiceCallRingtoneEnabled
            preferences[Keys.VOICE_CALL_VIBRATION] = settings.voiceCallVibrationEnabled
            preferences[Keys.VOICE_CALL_RINGTONE_MODE] = settings.voiceCallRingtoneMode
        }
    }

    /**
     * Touches only the auto-login flag, so callers need not hold a full AppSettings.
     */
    suspend fun setAutoLogin(enabled: Boolean) {
        context.settingsDataStore.edit { preferences -> preferences[Keys.AUTO_LOGIN] = enabled }
    }

    /**
     * Both values are written in one edit, so settingsFlow never emits one updated without the
     * other.
     */
    suspend fun updatePresencePersistence(mode: String, status: String) {
        context.settingsDataStore.edit { preferences ->
            preferences[Keys.LAST_PRESENCE_MODE] = mode
            preferences[Keys.LAST_STATUS_TEXT] = status
        }
    }

    /**
     * Only the username is trimmed; the password is stored exactly as given, spaces included.
     */
    suspend fun updateLoginCredentials(username: String, password: String) {
        context.settingsDataStore.edit { preferences ->
            preferences[Keys.LAST_USERNAME] = username.trim()
            preferences[Keys.LAST_PASSWORD] = password
        }
    }

    suspend fun updateLanguage(languageCode: String) {
        context.settingsDataStore.edit { preferences ->
            preferences[Keys.UI_LANGUAGE] = languageCode
        }
    }

    /**
     * Delegates to updateLanguage; both write the same key.
     */
    suspend fun setLanguage(languageCode: String) {
        updateLanguage(languageCode)
    }

    /**
     * Sets both mute flags for one conversation and keeps its stored call flags. A
     * lastClearedTimestamp of 0 means keep the stored value, so the cleared mark can move only by
     * passing a nonzero time and is never reset to 0 here. An id that is blank after trimming is
     * ignored.
     */
    suspend fun updateConversationControl(
        conversationId: String,
        muteNotifications: Boolean,
        muteMessages: Boolean,
        lastClearedTimestamp: Long = 0L
    ) {
        val normalizedId = conversationId.trim().lowercase()
        if (normalizedId.isBlank()) return
        context.settingsDataStore.edit { preferences ->
            val controls = decodeConversationControls(preferences[Keys.CONVERSATION_CONTROLS].orEmpty()).toMutableMap()
            val current = controls[normalizedId] ?: ConversationControl()
            // An entry with both mute flags off, no new or stored cleared timestamp and no call flags
            // set is removed rather than stored. An absent entry reads as the default
            // ConversationControl().
            if (!muteNotifications && !muteMessages && lastClearedTimestamp == 0L && current.lastClearedTimestamp == 0L && !current.muteCalls && !current.blockCalls) {
                controls.remove(normalizedId)
            } else {
                // For example, with a stored timestamp of 1000, a call passing 0 keeps 1000 and a
                // call passing 2000 stores 2000.
                controls[normalizedId] = current.copy(
                    muteNotifications = muteNotifications,
                    muteMessages = muteMessages,
                    lastClearedTimestamp = if (lastClearedTimestamp == 0L) current.lastClearedTimestamp else lastClearedTimestamp
                )
            }
            // The whole map is re-encoded and written inside the same edit, so the
            // decode-modify-encode cycle cannot interleave with another writer.
            preferences[Keys.CONVERSATION_CONTROLS] = encodeConversationControls(controls)
        }
    }

    /**
     * Replaces only muteCalls and blockCalls and keeps the stored mute flags and cleared
     * timestamp. The line is dropped once every flag is off and the timestamp is 0.
     */
    suspend fun updateConversationCallControl(conversationId: String, muteCalls: Boolean, blockCalls: Boolean) {
        val normalizedId = conversationId.trim().lowercase()
        if (normalizedId.isBlank()) return
        context.settingsDataStore.edit { preferences ->
            val controls = decodeConversationControls(preferences[Keys.CONVERSATION_CONTROLS].orEmpty()).toMutableMap()
            val current = controls[normalizedId] ?: ConversationControl()
            val updated = current.copy(muteCalls = muteCalls, blockCalls = blockCalls)
            if (!updated.muteNotifications && !updated.muteMessages && updated.lastClearedTimestamp == 0L && !updated.muteCalls && !updated.blockCalls) {
                controls.remove(normalizedId)
            } else {
                controls[normalizedId] = updated
            }
            preferences[Keys.CONVERSATION_CONTROLS] = encodeConversationControls(controls)
        }
    }

    /**
     * Reads the line format written by encodeConversationControls. Lines with fewer than three
     * pipe-separated fields or a blank id are skipped. Fields four to six are optional, so
     * "room@x|1|0" decodes with timestamp 0 and both call flags off. A non-numeric timestamp reads
     * as 0, any flag other than exactly "1" reads as false, and a repeated id keeps its last line.
     */
    private fun decodeConversationControls(raw: String): Map<String, ConversationControl> {
        if (raw.isBlank()) return emptyMap()
        return raw.lineSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .mapNotNull { line ->
                val parts = line.split('|')
                if (parts.size < 3) return@mapNotNull null
                // Keys are lowercased again here, so an id stored with mixed case still matches
                // normalized lookups.
                val key = parts[0].trim().lowercase()
                if (key.isBlank()) return@mapNotNull null
                key to ConversationControl(
                    muteNotifications = parts[1] == "1",
                    muteMessages = parts[2] == "1",
                    lastClearedTimestamp = parts.getOrNull(3)?.toLongOrNull() ?: 0L,
                    muteCalls = parts.getOrNull(4) == "1",
                    blockCalls = parts.getOrNull(5) == "1"
                )
            }
            .toMap()
    }

    // One line per conversation: id|muteNotifications|muteMessages|lastClearedTimestamp|muteCalls|blockCalls
    private fun encodeConversationControls(controls: Map<String, ConversationControl>): String {
        // An empty map is stored as an empty string, which decodeConversationControls reads back
        // as an empty map.
        if (controls.isEmpty()) return ""
        // Sorting by id makes the output deterministic, so the same map always encodes to the same
        // string.
        return controls.entries
            .sortedBy { it.key }
            .joinToString("\n") { (conversationId, control) ->
                "$conversationId|${if (control.muteNotifications) "1" else "0"}|${if (control.muteMessages) "1" else "0"}|${control.lastClearedTimestamp}|${if (control.muteCalls) "1" else "0"}|${if (control.blockCalls) "1" else "0"}"
            }
    }
}
