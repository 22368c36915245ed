/*
 * Holds compile-time defaults for the messaging server, website links, support contact, keyword
 * lists and durations. It also has helpers that build localized website URLs under one of three
 * language paths.
 */
package org.zentadex.talk24.data

import java.util.Locale

object AppDefaults {
    const val XMPP_HOST = "messenger.example"
    const val XMPP_PORT = 5222
    const val MIX_HOST = "mix.messenger.example"
    const val MUC_HOST = "conference.messenger.example"
    const val WEBSITE_URL = "https://messenger.example"
    /**
     * The language segment is normalized, so websiteUrl("EN") gives WEBSITE_URL/en and
     * websiteUrl("fr") gives WEBSITE_URL/ar.
     */
    fun websiteUrl(language: String = "ar"): String = "$WEBSITE_URL/${language.normalizedLanguage()}"
    fun privacyUrl(language: String = "ar"): String = "${websiteUrl(language)}/privacy"
    fun termsUrl(language: String = "ar"): String = "${websiteUrl(language)}/terms"
    fun aboutUsUrl(language: String = "ar"): String = "${websiteUrl(language)}/about-us"
    const val UI_LANGUAGE = "ar"
    const val SUPPORT_EMAIL = "support@messenger.example"
    const val NOTIFICATIONS_ENABLED = true
    const val SECURE_CONNECTION = true
    const val LAST_USERNAME = ""
    const val LAST_PASSWORD = ""
    const val GOLD_KEYWORDS = "gold,GOLD,Gold,ذهبي,ذهبي مميز"
    const val SILVER_KEYWORDS = "silver,SILVER,Silver,فضي,فضي مميز"
    const val VIP_KEYWORDS = "vip,VIP,مهم,مميز"
    const val GOLD_DURATION_MS = 65000L
    const val SILVER_DURATION_MS = 50000L
    const val VIP_DURATION_MS = 50000L
    const val DEVELOPER_JID = "developer@messenger.example"
    const val APK_DOWNLOAD_URL = "$WEBSITE_URL/messenger.apk"
}

/**
 * The match ignores case, and only en and de pass through, lowercased. Any other code, blank
 * included, maps to ar.
 */
private fun String.normalizedLanguage(): String =
    when (lowercase()) {
        "en", "de" -> lowercase()
        else -> "ar"
    }
