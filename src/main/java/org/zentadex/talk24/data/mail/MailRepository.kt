package org.zentadex.talk24.data.mail

import okhttp3.MediaType.Companion.toMediaType

/**
 * Under JMAP, the session resource is fetched first, and method calls then go to the API URL.
 */
private const val JMAP_SESSION_URL = "https://mail.chat-service.example/jmap/session"

private const val JMAP_API_URL = "https://mail.chat-service.example/jmap"

private const val JMAP_CORE_CAPABILITY = "urn:ietf:params:jmap:core"

private const val JMAP_MAIL_CAPABILITY = "urn:ietf:params:jmap:mail"

private const val JMAP_SUBMISSION_CAPABILITY = "urn:ietf:params:jmap:submission"

private const val MAIL_ACTIVATION_URL = "https://chat-service.example/api/account/activate-mail"

// Session lifetime: 10 minutes
private const val SESSION_TTL_MS = 600_000L

/**
 * Media type for JSON request bodies.
 */
private val JSON = "application/json; charset=utf-8".toMediaType()
