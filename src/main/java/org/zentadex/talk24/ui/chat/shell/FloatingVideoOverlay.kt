package org.zentadex.talk24.ui.chat.shell

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.media.components.openYouTubeVideo
import org.zentadex.talk24.ui.media.components.youTubeVideoId

/**
 * The video a message asked to expand, floating over the chat's lower edge: play opens it (a
 * YouTube link in the YouTube app or browser, any other link in a viewer app), close drops it.
 */
@Composable
internal fun BoxScope.FloatingVideoOverlay(videoUrl: String, onClose: () -> Unit) {
    val context = LocalContext.current
    Surface(
        modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp),
        shape = MaterialTheme.shapes.large,
        tonalElevation = 6.dp,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 8.dp)) {
            IconButton(onClick = {
                if (videoUrl.contains("youtu", ignoreCase = true)) {
                    openYouTubeVideo(context, youTubeVideoId(videoUrl), videoUrl)
                } else {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))) }
                }
            }) {
                Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.video_label))
            }
            Text(videoUrl, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close_cd))
            }
        }
    }
}
