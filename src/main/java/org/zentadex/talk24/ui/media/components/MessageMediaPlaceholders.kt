package org.zentadex.talk24.ui.media.components

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.zentadex.talk24.R
import org.zentadex.talk24.util.MessageMediaExtractor

/** An image attachment as a rounded thumbnail; a tap opens it. */
@Composable
fun MessageImageThumbnail(imageUrl: String, onClick: () -> Unit) {
    AsyncImage(
        model = imageUrl,
        contentDescription = stringResource(R.string.image_message_cd),
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .widthIn(max = 240.dp)
            .heightIn(max = 240.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
    )
}

/** A video attachment: a play row that hands the URL to onVideoClick, else to a viewer app. */
@Composable
fun VideoPlayerPlaceholder(item: MessageMediaExtractor.MediaItem, onVideoClick: ((String) -> Unit)?) {
    val context = LocalContext.current
    MediaRow(
        label = item.fileName ?: stringResource(R.string.video_label),
        color = MaterialTheme.colorScheme.primary,
        playIcon = true,
    ) {
        if (onVideoClick != null) onVideoClick(item.url)
        else runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) }
    }
}

/** A YouTube link: a play row that opens the video in the YouTube app or the browser. */
@Composable
fun YouTubePlayerPlaceholder(item: MessageMediaExtractor.MediaItem) {
    val context = LocalContext.current
    val videoId = youTubeVideoId(item.url)
    MediaRow(label = stringResource(R.string.youtube_label), color = Color(0xFFD32F2F), playIcon = true) {
        openYouTubeVideo(context, videoId, item.url)
    }
}

/** Any other file: its name and size; a tap opens it in a viewer app. */
@Composable
fun FileAttachmentPlaceholder(item: MessageMediaExtractor.MediaItem, color: Color) {
    val context = LocalContext.current
    val name = item.fileName?.takeIf { it.isNotBlank() }
        ?: Uri.decode(item.url.substringAfterLast('/').substringBefore('?'))
    val size = item.sizeBytes?.let { Formatter.formatShortFileSize(context, it) }
    MediaRow(label = listOfNotNull(name, size).joinToString(" · "), color = color, playIcon = false) {
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) }
    }
}

@Composable
private fun MediaRow(label: String, color: Color, playIcon: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (playIcon) Icons.Filled.PlayCircle else Icons.Filled.InsertDriveFile,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(text = label, color = color, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The id in youtu.be/ID, youtube.com/watch?v=ID, /shorts/ID or /embed/ID links. */
internal fun youTubeVideoId(url: String): String {
    val uri = Uri.parse(url)
    uri.getQueryParameter("v")?.takeIf { it.isNotBlank() }?.let { return it }
    return uri.pathSegments.lastOrNull().orEmpty()
}
