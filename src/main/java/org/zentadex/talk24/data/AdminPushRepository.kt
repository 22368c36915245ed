/*
 * Calls two admin HTTP endpoints: one to read push configuration status, one to send a push
 * campaign. Each call returns early with "missing_credentials" when the saved username or password
 * is blank. Otherwise it posts JSON carrying them as jid and password, blocking on OkHttp inside
 * Dispatchers.IO. The reply is parsed leniently into a result object. Only the constant endpoints
 * and media type are shared. A new OkHttpClient is made per call unless the caller passes one, and
 * IOExceptions from execute reach the caller.
 */
package org.zentadex.talk24.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object AdminPushRepository {
    private const val ENDPOINT = "https://chat-service.example/api/android/admin/push-campaigns"
    private const val STATUS_ENDPOINT = "https://chat-service.example/api/android/admin/push-status"
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * The probe flag is sent unchanged in the request body.
     */
    suspend fun status(
        settings: AppSettings,
        probe: Boolean = true,
        httpClient: OkHttpClient = OkHttpClient()
    ): AdminPushStatus = withContext(Dispatchers.IO) {
        // No request is made in this case, and every other status field keeps its default.
        if (settings.lastUsername.isBlank() || settings.lastPassword.isBlank()) {
            return@withContext AdminPushStatus(
                ok = false,
                errorCode = "missing_credentials"
            )
        }

        val body = JSONObject()
            .put("jid", settings.lastUsername)
            .put("password", settings.lastPassword)
            .put("probe", probe)
            .toString()

        val request = Request.Builder()
            .url(STATUS_ENDPOINT)
            .header("Accept", "application/json")
            .post(body.toRequestBody(jsonMediaType))
            .build()

        // execute blocks the thread, hence the IO dispatcher; use closes the response even if
        // building the result throws.
        httpClient.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            val status = json?.optJSONObject("status")
            // errorCode prefers status.errorCode, then top-level code, and blank counts as absent.
            // For example, status {"errorCode":""} with code "auth" gives "auth"; error follows
            // the same order.
            AdminPushStatus(
                ok = response.isSuccessful && json?.optBoolean("ok") == true,
                configured = status?.optBoolean("configured") == true,
                projectId = status?.optString("projectId").orEmpty(),
                source = status?.optString("source").orEmpty(),
                clientEmail = status?.optString("clientEmail").orEmpty(),
                accessTokenOk = status?.optBoolean("accessTokenOk") == true,
                errorCode = status?.optString("errorCode")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("code")?.takeIf { it.isNotBlank() },
                error = status?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("error")?.takeIf { it.isNotBlank() }
            )
        }
    }

    /**
     * The campaign is always sent immediately. languages, countries and url are passed through as
     * plain strings, with no checks here.
     */
    suspend fun sendCampaign(
        settings: AppSettings,
        title: String,
        body: String,
        languages: String,
        countries: String,
        url: String,
        httpClient: OkHttpClient = OkHttpClient()
    ): AdminPushResult = withContext(Dispatchers.IO) {
        if (settings.lastUsername.isBlank() || settings.lastPassword.isBlank()) {
            return@withContext AdminPushResult(
                ok = false,
                code = "missing_credentials"
            )
        }

        // The same title and body text is filed under each of the ar, en and de keys.
        val payload = JSONObject()
            .put("jid", settings.lastUsername)
            .put("password", settings.lastPassword)
            .put(
                "title",
                JSONObject()
                    .put("ar", title)
                    .put("en", title)
                    .put("de", title)
            )
            .put(
                "body",
                JSONObject()
                    .put("ar", body)
                    .put("en", body)
                    .put("de", body)
            )
            .put("languages", languages)
            .put("countries", countries)
            .put("url", url)
            .put("sendNow", true)
            .toString()

        val request = Request.Builder()
            .url(ENDPOINT)
            .header("Accept", "application/json")
            .post(payload.toRequestBody(jsonMediaType))
            .build()

        httpClient.newCall(request).execute().use { response ->
            val json = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            val delivery = json?.optJSONObject("delivery")
            // code and campaignId come from the top level, while counts, skipped and error come
            // only from delivery. A missing delivery object gives counts of 0, skipped false and
            // error null.
            AdminPushResult(
                ok = response.isSuccessful && json?.optBoolean("ok") == true,
                code = json?.optString("code")?.takeIf { it.isNotBlank() },
                campaignId = json?.optString("campaignId")?.takeIf { it.isNotBlank() },
                attempted = delivery?.optInt("attempted") ?: 0,
                sent = delivery?.optInt("sent") ?: 0,
                failed = delivery?.optInt("failed") ?: 0,
                skipped = delivery?.optBoolean("skipped") == true,
                error = delivery?.optString("error")?.takeIf { it.isNotBlank() }
            )
        }
    }
}
