/*
 * Shared constants: account endpoints for password change, password reset and registration, a
 * UTF-8 JSON media type, and a verbose XMPP XML logging switch.
 */
package org.zentadex.talk24.data

import okhttp3.MediaType.Companion.toMediaType

internal const val PLATFORM_CHANGE_PASSWORD_URL = "https://messenger.example/api/account/change-password"

internal const val PLATFORM_FORGOT_PASSWORD_URL = "https://messenger.example/api/account/forgot-password"

internal const val PLATFORM_REGISTER_URL = "https://messenger.example/api/account/register"

/**
 * Parsed once at class initialisation from a fixed string.
 */
internal val REGISTER_JSON = "application/json; charset=utf-8".toMediaType()

internal const val ENABLE_VERBOSE_XMPP_XML_LOGS = false
