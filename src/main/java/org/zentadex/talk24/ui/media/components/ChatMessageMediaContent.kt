/*
 * Renders a message's media items in order, picking one composable per media type and sending taps
 * back to the caller through callbacks. The caller holds the playback state: it passes in the URL
 * of the audio that is playing and changes it in response to onToggleAudio.
 */
package org.zentadex.talk24.ui.media.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.util.MessageMediaExtractor

/**
 * The function keeps no state of its own, so a null currentAudioUrl shows every audio item as not
 * playing.
 */
@Composable
fun MediaContent(
    displayMedia: List<MessageMediaExtractor.MediaItem>,
    currentAudioUrl: String?,
    onToggleAudio: (String) -> Unit,
    onVideoClick: ((String) -> Unit)? = null,
    onImageClick: (String) -> Unit,
    color: Color
) {
    // Only http(s) media other than web links is shown, each URL once.
    displayMedia
        .filter { it.type != MessageMediaExtractor.MediaType.WEB_LINK }
        .filter { it.url.startsWith("http", ignoreCase = true) }
        .distinctBy { it.url }
        .forEach { item ->

            Spacer(modifier = Modifier.height(6.dp))

            // Each kept item gets a 6 dp spacer above it, including the first, and the else branch
            // draws nothing for any other type.
            when (item.type) {
                MessageMediaExtractor.MediaType.IMAGE ->
                    MessageImageThumbnail(imageUrl = item.url) {
                        onImageClick(item.url)
                    }

                // isPlaying is true only when the URL matches currentAudioUrl exactly.
                MessageMediaExtractor.MediaType.AUDIO ->
                    AudioPlayerPlaceholder(
                        item = item,
                        color = color,
                        isPlaying = currentAudioUrl == item.url
                    ) { onToggleAudio(item.url) }

                // onVideoClick is passed through unchanged, even when it is null.
                MessageMediaExtractor.MediaType.VIDEO ->
                    VideoPlayerPlaceholder(item, onVideoClick)

                MessageMediaExtractor.MediaType.YOUTUBE ->
                    YouTubePlayerPlaceholder(item)

                MessageMediaExtractor.MediaType.FILE ->
                    FileAttachmentPlaceholder(item, color)

                else -> {
                }
            }
        }
}
