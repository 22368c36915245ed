package org.zentadex.talk24.ui.media.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.domain.media.YouTubeSearchResultUi

/**
 * Results of a `!yt` search; tapping a video sends its link. error is the search controller's
 * code: "empty" (nothing found) or "failed".
 */
@Composable
fun YouTubeSearchDialog(
    query: String,
    videos: List<YouTubeSearchResultUi>,
    isLoading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onVideoSelected: (YouTubeSearchResultUi) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.youtube_search_title) + ": " + query) },
        text = {
            Column {
                when {
                    isLoading -> CircularProgressIndicator(modifier = Modifier.padding(16.dp))
                    error == "failed" -> Text(stringResource(R.string.youtube_search_failed))
                    error != null || videos.isEmpty() -> Text(stringResource(R.string.youtube_search_no_results))
                }
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(videos, key = { it.videoId }) { video ->
                        Text(
                            text = video.title.ifBlank { video.url },
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onVideoSelected(video) }
                                .padding(vertical = 10.dp),
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.close_button)) } },
    )
}
