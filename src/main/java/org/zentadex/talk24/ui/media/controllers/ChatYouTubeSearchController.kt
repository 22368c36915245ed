package org.zentadex.talk24.ui.media.controllers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.zentadex.talk24.domain.media.YouTubeSearchResultUi

/**
 * The `!yt <query>` search: YouTube Data API v3 search for videos. errorCode is "empty" when
 * nothing matched and "failed" when the request failed; null otherwise.
 */
class ChatYouTubeSearchController(
    private val scope: CoroutineScope,
    private val okHttpClient: OkHttpClient = OkHttpClient(),
) {
    private val searchUrl = "https://www.googleapis.com/youtube/v3/search".toHttpUrl()
    private val apiKey = "YOUR_YOUTUBE_API_KEY"

    var results by mutableStateOf<List<YouTubeSearchResultUi>>(emptyList())
        private set
    var query by mutableStateOf("")
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set
    var isSearching by mutableStateOf(false)
        private set

    private var searchJob: Job? = null

    fun clear() {
        searchJob?.cancel()
        results = emptyList()
        query = ""
        errorCode = null
        isSearching = false
    }

    fun search(query: String) {
        val normalized = query.trim()
        if (normalized.isBlank()) return
        searchJob?.cancel()
        this.query = normalized
        results = emptyList()
        errorCode = null
        isSearching = true
        searchJob = scope.launch {
            val found = runCatching { fetch(normalized) }
            ensureActive()
            results = found.getOrDefault(emptyList())
            errorCode = when {
                found.isFailure -> "failed"
                results.isEmpty() -> "empty"
                else -> null
            }
            isSearching = false
        }
    }

    private suspend fun fetch(query: String): List<YouTubeSearchResultUi> = withContext(Dispatchers.IO) {
        val url = searchUrl.newBuilder()
            .addQueryParameter("part", "snippet")
            .addQueryParameter("type", "video")
            .addQueryParameter("maxResults", "10")
            .addQueryParameter("q", query)
            .addQueryParameter("key", apiKey)
            .build()
        okHttpClient.newCall(Request.Builder().url(url).header("Accept", "application/json").build()).execute().use { response ->
            val body = response.body?.string()
            check(response.isSuccessful && !body.isNullOrBlank()) { "YouTube search failed: ${response.code}" }
            val items = JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
            (0 until items.length()).mapNotNull { index ->
                val item = items.optJSONObject(index) ?: return@mapNotNull null
                val videoId = item.optJSONObject("id")?.optString("videoId").orEmpty()
                if (videoId.isBlank()) return@mapNotNull null
                YouTubeSearchResultUi(
                    videoId = videoId,
                    url = "https://www.youtube.com/watch?v=$videoId",
                    title = item.optJSONObject("snippet")?.optString("title").orEmpty(),
                )
            }
        }
    }
}
