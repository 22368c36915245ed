/*
 * Asks the account web service for a password reset for a username. It returns true on success and
 * throws a user-visible error otherwise.
 */
package org.zentadex.talk24.data

import java.util.Locale

import org.json.JSONObject
import org.zentadex.talk24.R
import org.zentadex.talk24.util.toUsername

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun XmppManager.forgotPasswordBody(usernameOrJid: String): Boolean {
    // The input is reduced with toUsername and lowercased, and a blank result fails before any
    // network call.
    val username = usernameOrJid.toUsername().lowercase(Locale.US)
        .ifBlank { throw XmppManager.UserVisibleException(appString(R.string.error_registration_invalid_username)) }
    val payload = JSONObject()
        .put("username", username)
        .toString()
    val request = Request.Builder()
        .url("https://accounts.example/api/account/forgot-password")
        .header("Accept", "application/json")
        .header("Accept-Language", _currentSettings.value.uiLanguage.ifBlank { "en" })
        .post(payload.toRequestBody(REGISTER_JSON))
        .build()
    // execute blocks the calling thread, and use closes the response once the body has been read.
    httpClient.newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        // A body that is not JSON gives null instead of throwing.
        val json = runCatching { JSONObject(body) }.getOrNull()
        // Success needs both a 2xx status and "ok" set to true, so a 200 with ok false still
        // throws.
        if (!response.isSuccessful || json?.optBoolean("ok") != true) {
            val code = json?.optString("code").orEmpty()
            // The error message is chosen from the API code and the HTTP status. The code is empty
            // when it is missing.
            throw XmppManager.UserVisibleException(registrationApiError(code, response.code))
        }
        return true
    }
}
