/*
 * Builds a release-check request from the website URL, the language, this build's version code and
 * the package name, then runs it on the IO dispatcher. It turns the JSON answer into an optional
 * update notice plus a list of platform notices. check is the only entry point, and parse runs
 * only on a successful response.
 */
package org.zentadex.talk24.data.release

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.zentadex.talk24.data.AppDefaults

/**
 * Asks the platform's release API whether a newer Android build (or a platform notice) is out for
 * this installed version.
 */
class AndroidReleaseRepository(
    private val context: Context,
    private val httpClient: OkHttpClient = OkHttpClient(),
) {
    /** Null when the API cannot be reached or answers with something unreadable. */
    suspend fun check(language: String): AndroidReleaseCheckResult? = withContext(Dispatchers.IO) {
        val url = "${AppDefaults.WEBSITE_URL}/api/android/release".toHttpUrl().newBuilder()
            .addQueryParameter("lang", language)
            .addQueryParameter("versionCode", VERSION_CODE.toString())
            .addQueryParameter("package", context.packageName)
            .build()
        // runCatching turns any thrown network or JSON error into null; a non-2xx status returns
        // null as well.
        runCatching {
            httpClient.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { response ->
                if (!response.isSuccessful) return@use null
                // A missing body becomes an empty string, which JSONObject rejects by throwing, so
                // that case also ends as null.
                parse(JSONObject(response.body?.string().orEmpty()))
            }
        }.getOrNull()
    }

    private fun parse(json: JSONObject): AndroidReleaseCheckResult {
        // A missing versionCode reads as 0, so the update is kept only when the server's code
        // exceeds 40. It is forced when the server sets force or when 40 is below
        // minSupportedCode: with minSupportedCode 42, it is forced even if force is false. A
        // missing url falls back to APK_DOWNLOAD_URL.
        val update = json.optJSONObject("update")?.let { u ->
            AndroidReleaseNotice(
                id = u.optString("id"),
                versionCode = u.optInt("versionCode"),
                versionName = u.optString("versionName"),
                minSupportedCode = u.optInt("minSupportedCode"),
                force = u.optBoolean("force") || VERSION_CODE < u.optInt("minSupportedCode"),
                url = u.optString("url", AppDefaults.APK_DOWNLOAD_URL),
                title = u.optString("title"),
                body = u.optString("body"),
            )
        }?.takeIf { it.versionCode > VERSION_CODE }
        val list = json.optJSONArray("notices")
        // A missing notices array gives an empty list. Entries that are not objects are skipped,
        // and missing fields become empty strings.
        val notices = (0 until (list?.length() ?: 0)).mapNotNull { i ->
            list?.optJSONObject(i)?.let { n ->
                AndroidPlatformNotice(n.optString("id"), n.optString("title"), n.optString("body"), n.optString("url"))
            }
        }
        return AndroidReleaseCheckResult(update, notices)
    }

    private companion object {
        /** The installed build, as data/PushTokenRegistrar reports it. */
        const val VERSION_CODE = 40
    }
}
