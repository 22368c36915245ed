/*
 * Sends a stored push messaging token to a registration server, together with the account
 * credentials saved in app settings. registerStoredTokenIfPossible reads the token from private
 * shared preferences and takes the current settings from the repository flow. It then hands both
 * to registerToken, which builds a JSON payload and posts it on the IO dispatcher. HTTP errors and
 * exceptions from the call are logged, not returned, so callers never learn whether registration
 * succeeded.
 */
package org.zentadex.talk24.data

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.Locale

object PushTokenRegistrar {
    private const val PREFS = "talk24_firebase"
    private const val KEY_TOKEN = "messaging_token"
    private const val ENDPOINT = "https://push.example/api/android/push/register"
    private const val TAG = "PushTokenRegistrar"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    suspend fun registerStoredTokenIfPossible(
        context: Context,
        settingsRepository: AppSettingsRepository,
        httpClient: OkHttpClient = OkHttpClient()
    ) {
        // orEmpty turns a missing preference into an empty string, so the blank check below covers
        // both an absent token and a whitespace-only one.
        val token = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_TOKEN, null)
            .orEmpty()
        if (token.isBlank()) {
            return
        }
        // first() suspends until the settings flow emits, takes that single current value and
        // stops collecting.
        val settings = settingsRepository.settingsFlow.first()
        registerToken(
            context = context,
            token = token,
            settings = settings,
            httpClient = httpClient
        )
    }

    suspend fun registerToken(
        context: Context,
        token: String,
        settings: AppSettings,
        httpClient: OkHttpClient = OkHttpClient()
    ): Unit = withContext(Dispatchers.IO) {
        // Registration is quietly skipped unless the token, username and password are all
        // non-blank.
        if (token.isBlank() || settings.lastUsername.isBlank() || settings.lastPassword.isBlank()) {
            return@withContext
        }

        val payload = JSONObject()
            .put("jid", settings.lastUsername)
            .put("password", settings.lastPassword)
            .put("token", token)
            .put("lang", settings.uiLanguage.ifBlank { Locale.getDefault().language.ifBlank { "en" } })
            .put("country", Locale.getDefault().country)
            .put("versionCode", 40)
            .put("versionName", "1.0.39")
            .put("channel", "play")

        val request = Request.Builder()
            .url(ENDPOINT)
            .header("Accept", "application/json")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()

        try {
            // execute() blocks, which is why the body runs on Dispatchers.IO; use closes the
            // response whether or not the status check logs.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.w(TAG, "Push token registration failed: ${response.code}")
                }
            }
        } catch (error: Exception) {
            Log.w(TAG, "Could not register push token", error)
        }
    }
}
