/*
 * Fetches GIF and sticker listings from the Klipy HTTP API on the IO dispatcher and turns each
 * JSON item into a GifResult. fetchGifs and fetchStickers both call fetchMedia, which maps an item
 * offset to a page and checks an in-memory cache. On a miss it builds a trending or search
 * request. Any failure is logged and returns an empty list, which is not cached.
 */
package org.zentadex.talk24.data

import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class GifRepository(
    private val okHttpClient: OkHttpClient,
) {
    private val baseUrl = "https://api.klipy.com/api/v1/YOUR_KLIPY_APP_KEY".toHttpUrl()
    private val pageSize = 24
    /**
     * Keyed by type, lowercased query and page. Nothing here clears it, so a repeated page is
     * served without a network call.
     */
    private val cache = ConcurrentHashMap<String, List<GifResult>>()

    suspend fun fetchGifs(query: String?, offset: Int = 0): List<GifResult> =
        fetchMedia(KlipyMediaType.GIF, query, offset)

    suspend fun fetchStickers(query: String?, offset: Int = 0): List<GifResult> =
        fetchMedia(KlipyMediaType.STICKER, query, offset)

    /**
     * Offsets become 1-based pages of 24: offset 0 gives page 1 and offset 30 gives page 2. Any
     * offset inside a page therefore returns that whole page. A null or blank query requests
     * trending.
     */
    suspend fun fetchMedia(type: KlipyMediaType, query: String?, offset: Int = 0): List<GifResult> = withContext(Dispatchers.IO) {
        val normalizedQuery = query?.trim().orEmpty()
        val page = (offset / pageSize) + 1
        // Because the key is lowercased, "Cats" and "cats" share one entry, whichever casing was
        // sent first.
        val cacheKey = "${type.name}:${normalizedQuery.lowercase(Locale.ROOT)}:$page"
        cache[cacheKey]?.let { return@withContext it }

        val urlBuilder = baseUrl.newBuilder()
            .addPathSegment(type.path)
            .addPathSegment(if (normalizedQuery.isBlank()) "trending" else "search")
            .addQueryParameter("page", page.toString())
            .addQueryParameter("per_page", pageSize.toString())
            .addQueryParameter("rating", "g")
            .addQueryParameter("locale", klipyLocale())

        if (normalizedQuery.isNotBlank()) {
            urlBuilder.addQueryParameter("q", normalizedQuery)
        }

        try {
            val request = Request.Builder()
                .url(urlBuilder.build())
                .header("Accept", "application/json")
                .header("User-Agent", "Talk24Android/1.0 (https://messenger.example)")
                .build()
            okHttpClient.newCall(request).execute().use { response ->
                val body = response.body?.string()
                if (!response.isSuccessful || body.isNullOrBlank()) {
                    Log.w("GifRepository", "Klipy ${type.path} API failed: ${response.code}")
                    return@withContext emptyList()
                }
                val root = JSONObject(body)
                val data = root.optJSONObject("data")
                // Items sit under data.data, and a missing level returns an empty list without
                // caching.
                val results = data?.optJSONArray("data") ?: return@withContext emptyList()
                // Unparseable items are skipped, and results with the same share URL collapse to
                // the first before the list is cached.
                buildList {
                    for (index in 0 until results.length()) {
                        val item = results.optJSONObject(index) ?: continue
                        parseKlipyItem(item, type)?.let(::add)
                    }
                }.distinctBy { it.shareUrl }
                    .also { cache[cacheKey] = it }
            }
        } catch (error: Exception) {
            Log.w("GifRepository", "Could not fetch ${type.path} from Klipy", error)
            emptyList()
        }
    }

    /**
     * Returns null unless both a preview URL and a media URL are found. A blank title falls back
     * to the lowercased type name, such as gif.
     */
    private fun parseKlipyItem(item: JSONObject, type: KlipyMediaType): GifResult? {
        val file = item.optJSONObject("file") ?: return null
        val previewUrl = file.pickFormatUrl(PREVIEW_SIZE_ORDER, PREVIEW_FORMAT_ORDER)
        val mediaUrl = when (type) {
            KlipyMediaType.GIF -> file.pickFormatUrl(GIF_SIZE_ORDER, GIF_FORMAT_ORDER)
            KlipyMediaType.STICKER -> file.pickFormatUrl(STICKER_SIZE_ORDER, STICKER_FORMAT_ORDER)
        }
        if (previewUrl.isBlank() || mediaUrl.isBlank()) return null
        return GifResult(
            previewUrl = previewUrl,
            shareUrl = mediaUrl,
            title = item.optString("title").ifBlank { type.name.lowercase(Locale.ROOT) },
            id = item.optString("id"),
            slug = item.optString("slug"),
            type = type,
        )
    }

    /**
     * Walks sizes in order and, within each size, formats in order, returning the first non-blank
     * url. For GIFs this means md/gif, then md/webp, then md/mp4 before any sm entry. With no
     * match it returns an empty string.
     */
    private fun JSONObject.pickFormatUrl(sizeOrder: List<String>, formatOrder: List<String>): String {
        sizeOrder.forEach { size ->
            val sizeObject = optJSONObject(size) ?: return@forEach
            formatOrder.forEach { format ->
                val url = sizeObject.optJSONObject(format)?.optString("url").orEmpty()
                if (url.isNotBlank()) return url
            }
        }
        return ""
    }

    /**
     * Builds language_COUNTRY from the device locale and fills a missing country by language: ar
     * gives ar_SA, de gives de_DE, and anything else, including a blank language read as en, gets
     * US.
     */
    private fun klipyLocale(): String {
        val locale = Locale.getDefault()
        val language = locale.language.ifBlank { "en" }.lowercase(Locale.ROOT)
        val country = locale.country.ifBlank {
            when (language) {
                "ar" -> "SA"
                "de" -> "DE"
                else -> "US"
            }
        }.uppercase(Locale.ROOT)
        return "${language}_${country}"
    }

    private companion object {
        val PREVIEW_SIZE_ORDER = listOf("sm", "xs", "md")
        val PREVIEW_FORMAT_ORDER = listOf("webp", "gif", "png", "jpg")
        val GIF_SIZE_ORDER = listOf("md", "sm", "hd", "xs")
        val GIF_FORMAT_ORDER = listOf("gif", "webp", "mp4")
        val STICKER_SIZE_ORDER = listOf("md", "sm", "hd", "xs")
        val STICKER_FORMAT_ORDER = listOf("webp", "gif", "png")
    }
}
