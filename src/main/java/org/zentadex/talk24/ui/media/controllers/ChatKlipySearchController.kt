/*
 * Runs paged GIF and sticker searches through GifRepository and exposes the results and loading
 * flags as Compose state. Each media type keeps its own job, query, offset and more-pages flag, in
 * maps that coroutines launched on the given scope read and update. A fresh search cancels that
 * type's running job, waits 250 ms, clears the results and fetches from offset zero. A load-more
 * call appends the next page until an empty page arrives.
 */
package org.zentadex.talk24.ui.media.controllers

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zentadex.talk24.data.GifRepository
import org.zentadex.talk24.data.GifResult
import org.zentadex.talk24.data.KlipyMediaType

class ChatKlipySearchController(
    private val scope: CoroutineScope,
    private val gifRepository: GifRepository,
) {
    var gifResults by mutableStateOf<List<GifResult>>(emptyList())
        private set
    var stickerResults by mutableStateOf<List<GifResult>>(emptyList())
        private set

    var isSearchingGifs by mutableStateOf(false)
        private set
    var isSearchingStickers by mutableStateOf(false)
        private set

    private val searchJobs = mutableMapOf<KlipyMediaType, Job>()
    private val currentQuery = mutableMapOf<KlipyMediaType, String?>()
    private val currentOffset = mutableMapOf(
        KlipyMediaType.GIF to 0,
        KlipyMediaType.STICKER to 0,
    )
    private val canLoadMore = mutableMapOf(
        KlipyMediaType.GIF to true,
        KlipyMediaType.STICKER to true,
    )

    fun searchGifs(query: String?, loadMore: Boolean = false) {
        search(KlipyMediaType.GIF, query, loadMore)
    }

    fun search(type: KlipyMediaType, query: String?, loadMore: Boolean = false) {
        val normalizedQuery = query?.trim()?.lowercase()
        // Any call with loadMore false counts as a new query, so repeating the same text still
        // restarts from offset zero.
        val isQueryChanged = normalizedQuery != currentQuery[type] || !loadMore
        val isLoading = isSearching(type)

        // Load-more is ignored once a page has come back empty, or while that type is already
        // fetching.
        if (loadMore && (canLoadMore[type] != true || isLoading)) return
        if (!loadMore) searchJobs[type]?.cancel()
        searchJobs[type] = scope.launch {
            // Debounce fresh searches while the user is typing
            if (!loadMore) {
                delay(250)
            }

            if (isQueryChanged) {
                setSearching(type, true)
                canLoadMore[type] = true
                currentOffset[type] = 0
                setResults(type, emptyList())
                currentQuery[type] = normalizedQuery
            } else {
                // isLoading was read before launch, so paging with the same query stops here if a
                // fetch was already running.
                if (isLoading) return@launch
                setSearching(type, true)
            }

            try {
                val offset = currentOffset[type] ?: 0
                val result = gifRepository.fetchMedia(type, normalizedQuery, offset)
                
                if (isQueryChanged) {
                    setResults(type, result)
                } else {
                    // Pages can overlap, so the merged list is deduplicated by shareUrl, keeping
                    // the earlier item.
                    val newList = (getResults(type) + result).distinctBy { it.shareUrl }
                    setResults(type, newList)
                }
                canLoadMore[type] = result.isNotEmpty()
                // The offset advances by the raw page size, counted before deduplication: a
                // 24-item page fetched from offset 24 sets it to 48.
                currentOffset[type] = offset + result.size
            } finally {
                // Being in finally, this also clears the flag when a newer search cancels this job
                // during fetchMedia.
                setSearching(type, false)
            }
        }
    }

    private fun getResults(type: KlipyMediaType) = if (type == KlipyMediaType.GIF) gifResults else stickerResults
    private fun setResults(type: KlipyMediaType, results: List<GifResult>) {
        if (type == KlipyMediaType.GIF) gifResults = results else stickerResults = results
    }
    private fun isSearching(type: KlipyMediaType) = if (type == KlipyMediaType.GIF) isSearchingGifs else isSearchingStickers
    private fun setSearching(type: KlipyMediaType, value: Boolean) {
        if (type == KlipyMediaType.GIF) isSearchingGifs = value else isSearchingStickers = value
    }
}
