package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage

/**
 * The global message search results shown in place of the roster pages. A spinner shows while
 * the search runs; an empty list after it shows a notice.
 */
@Composable
fun SearchResultsList(
    results: List<ChatMessage>,
    isLoading: Boolean,
    onChatClick: (ChatMessage) -> Unit
) {
    when {
        isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        results.isEmpty() -> Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
            Text(stringResource(R.string.no_matching_messages), style = MaterialTheme.typography.bodyMedium)
        }
        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
            val itemContent = SearchResultItem(results, onChatClick)
            items(results.size) { index -> itemContent(this, index) }
        }
    }
}
