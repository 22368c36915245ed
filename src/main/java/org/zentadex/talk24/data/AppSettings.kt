package org.zentadex.talk24.data

/**
 * Every field has a default, so AppSettings() gives a complete configuration. primaryColor's
 * 0xFF6200EE is above the Int range, and toInt() keeps its bits as a negative ARGB value.
 */
data class AppSettings(
    val host: String = "chat.example",
    val mucHost: String = "conference.chat.example", // MUC host
       val port: Int = AppDefaults.XMPP_PORT,
    val secureConnection: Boolean = true,
    val notificationsEnabled: Boolean = true,
    // Login credentials
    val lastUsername: String = "",
    val lastPassword: String = "",
    val uiLanguage: String = "ar", // Default language
    val defaultMucNickname: String = "",

    // Appearance
    val enableClickableLinks: Boolean = true,
    val primaryColor: Int = 0xFF6200EE.toInt(),
    val useDynamicTheming: Boolean = true,

    // Chat
    val bubbleStyle: String = "Rounded",
    val fontSizeMultiplier: Float = 1.0f, // 1.0 = normal
    val showAvatarsInChat: Boolean = true,
    val enableSwipeToReply: Boolean = true,
    val showQuickSwitcher: Boolean = true,
    val themeMode: String = "system",

    // Chat History
    val enableChatHistory: Boolean = true,
    val maxHistoryMessagesPerChat: Int = 500,
    val limitOneImagePerMessage: Boolean = true,
    val deduplicateImagesInChat: Boolean = true,

    // Network
    val enableMessageCarbons: Boolean = true,

    // Advanced Messaging
    val enableDeliveryReceipts: Boolean = true,

    // Presence
    val lastPresenceMode: String = "available",
    val lastStatusText: String = "",
    val autoLogin: Boolean = true,
    val loginEnabled: Boolean = true,

    // GIF Support
    val enableGifLibrary: Boolean = true, // تفعيل GIFs
    
    // Voice Call Settings
    val voiceCallRingtoneEnabled: Boolean = true, // تفعيل نغمة المكالمات الصوتية
    val voiceCallVibrationEnabled: Boolean = true, // تفعيل الاهتزاز للمكالمات الصوتية
    val voiceCallRingtoneMode: String = "default",

    val developerJid: String = "developer@chat.example",
    // Set once the settings screen has saved them.
    val isConfigured: Boolean = false,
    ) {
    // Group role keywords, fixed and not part of the constructor
    val vipKeywords: String = "vip,VIP,مهم,مميز"
    // Each role keeps its keywords in one comma-separated string, with case variants written out
    // as separate entries.
    val silverKeywords: String = "silver,SILVER,Silver,فضي,فضي مميز"
    val goldKeywords: String = "gold,GOLD,Gold,ذهبي,ذهبي مميز"

    // Durations are controlled by default values
       val vipDurationMs: Long = AppDefaults.VIP_DURATION_MS
   // Body properties are left out of the data class's equals, hashCode, toString and copy, so
   // copy() cannot change them. 50000 ms is 50 seconds.
   val silverDurationMs: Long = AppDefaults.SILVER_DURATION_MS
    // 65000 ms is 65 seconds, the longest of the three durations.
    val goldDurationMs: Long = AppDefaults.GOLD_DURATION_MS
}
