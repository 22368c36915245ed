/*
 * Registers an account by POSTing a JSON form to the registration endpoint. Username and password
 * are checked locally before any network call. The request is built from the constructor fields
 * and the current UI language, and the response must carry "ok": true. Every failure reaches the
 * caller as a UserVisibleException.
 */
package org.zentadex.talk24.data

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.zentadex.talk24.R

/**
 * Самостоятельная регистрация через `/api/account/register` с согласием с условиями (`termsAccepted`).
 */
internal class RegisterAccountAction(private val user: String, private val manager: XmppManager, private val pass: String, private val gender: String, private val birthDay: Int, private val birthMonth: Int, private val birthYear: Int, private val language: String, private val recoveryEmail: String, private val interests: List<String>) {
    suspend operator fun invoke(): Boolean {
        // Example: " Alice.B@host " becomes "alice.b", so any domain part typed by the user is
        // dropped.
        val username = user.trim().lowercase(Locale.US).substringBefore("@")
        // Accepts 1 character, or 3 to 32 characters that start and end with a letter or digit and
        // may contain '.', '_' or '-' in between; "ab" fails because the optional group needs at
        // least two characters.
        if (!username.matches(Regex("^[a-z0-9](?:[a-z0-9._-]{1,30}[a-z0-9])?$"))) throw XmppManager.UserVisibleException(manager.appString(R.string.error_registration_invalid_username))
        // Only the length is checked, and it is counted on the untrimmed password.
        if (pass.length < 8) throw XmppManager.UserVisibleException(manager.appString(R.string.error_registration_weak_password))
        val body=JSONObject()
            .put("username", username).put("password", pass).put("displayName", username)
            .put("gender", gender).put("birthDay", birthDay).put("birthMonth", birthMonth)
            .put("birthYear", birthYear).put("language", language)
            .put("recoveryEmail", recoveryEmail.trim())
            .put("interests", JSONArray(interests))
            .put("termsAccepted", true)
            .toString()
        val request = Request.Builder()
            .url("https://chat-service.example/api/account/register")
            .header("Accept", "application/json")
            .header("Accept-Language", manager._currentSettings.value.uiLanguage.ifBlank { "en" })
            .post(body.toRequestBody(REGISTER_JSON))
            .build()
        try {
        manager.httpClient.newCall(request).execute().use { response ->
            val responseText = response.body?.string().orEmpty()
            // A body that is not valid JSON becomes null and is treated as a failure below.
            val json = runCatching { JSONObject(responseText) }.getOrNull()
            // Success needs all three: a 2xx status, parseable JSON and "ok" true; a missing
            // "code" passes "" plus the HTTP status to registrationApiError.
            if (!response.isSuccessful || json == null || !json.optBoolean("ok")) {
                throw XmppManager.UserVisibleException(manager.registrationApiError(json?.optString("code").orEmpty(), response.code))
            }
        }
        // The method either returns true or throws; it never returns false.
        return true
        } catch (e: Exception) {
            // Errors already meant for the user, including the one thrown above, pass through
            // unchanged; all others are mapped via userSafeError.
            if (e is XmppManager.UserVisibleException) throw e
            throw XmppManager.UserVisibleException(manager.userSafeError(e, XmppManager.ErrorContext.Registration))
        }
    }
}
