/*
 * Renders an audio attachment as a card and plays it with a Media3 ExoPlayer that exists only
 * while the caller's isPlaying flag is true. Per-URL Compose state holds duration, position,
 * buffering, error and the live player. A DisposableEffect builds the player when isPlaying turns
 * true and releases it when the flag or URL changes or the card leaves composition. Listener
 * callbacks and a 250 ms polling coroutine write into that state, and the UI reads it to pick a
 * spinner or icon, status text and a seek slider. The caller owns the play flag, and this code
 * asks it to flip through onToggle, including on end or failure.
 */
package org.zentadex.talk24.ui.media.components

import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.zentadex.talk24.R
import org.zentadex.talk24.util.MessageMediaExtractor
import java.util.Locale

/**
 * Play state is hoisted: the button, natural end, playback errors and setup errors all call
 * onToggle rather than changing isPlaying here.
 */
@Composable
fun AudioPlayerPlaceholder(
    item: MessageMediaExtractor.MediaItem,
    color: Color,
    isPlaying: Boolean,
    onToggle: () -> Unit,
) {
    val url = item.url
    val ctx = LocalContext.current
    // These states are keyed on url, so a different attachment starts fresh, while toggling
    // isPlaying keeps them, including the last known duration.
    val durationMs = remember(url) { mutableLongStateOf(0L) }
    val positionMs = remember(url) { mutableLongStateOf(0L) }
    val isBuffering = remember(url) { mutableStateOf(false) }
    val hasError = remember(url) { mutableStateOf(false) }
    // Lets the slider reach the running player; it is null while stopped.
    val playerRef = remember(url) { mutableStateOf<ExoPlayer?>(null) }

    // Manage ExoPlayer lifecycle
    DisposableEffect(url, isPlaying) {
        // No player is built when stopped. Duration and hasError are left as they are, so a
        // stopped card can still show its length with a slider, or the failure message.
        if (!isPlaying) {
            positionMs.longValue = 0L
            isBuffering.value = false
            return@DisposableEffect onDispose { }
        }

        // Player is requested to play!
        hasError.value = false
        isBuffering.value = true

        val exo = ExoPlayer.Builder(ctx).build()
        playerRef.value = exo

        val listener = object : androidx.media3.common.Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                isBuffering.value = (state == androidx.media3.common.Player.STATE_BUFFERING)
                // Until the media length is known, ExoPlayer reports a negative unset duration, so
                // only positive values replace the stored one.
                exo.duration.takeIf { it > 0 }?.let { durationMs.longValue = it }
                // Resetting the position and calling onToggle lets the caller drop isPlaying,
                // which disposes this effect and releases the player.
                if (state == androidx.media3.common.Player.STATE_ENDED) {
                    positionMs.longValue = 0L
                    onToggle()
                }
            }

            override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                Log.e("AudioPlayer", "ExoPlayer failed for $url", error)
                hasError.value = true
                isBuffering.value = false
                onToggle()
            }
        }

        exo.addListener(listener)

        try {
            // Whitespace around the URL is trimmed before it is parsed into a media item.
            exo.setMediaItem(MediaItem.fromUri(url.trim()))
            exo.prepare()
            exo.playWhenReady = true
        } catch (e: Throwable) {
            Log.e("AudioPlayer", "Setup failed for $url", e)
            hasError.value = true
            isBuffering.value = false
            onToggle()
        }

        // Position is polled because the listener gets no steady position updates. It runs on the
        // main thread, where the player was built, so player calls stay on one thread.
        val job = CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                positionMs.longValue = exo.currentPosition.coerceAtLeast(0L)
                exo.duration.takeIf { it > 0 }?.let { durationMs.longValue = it }
                delay(250)
            }
        }

        // Polling is cancelled before release so the loop never reads a released player.
        onDispose {
            job.cancel()
            try {
                exo.removeListener(listener)
                exo.release()
            } catch (_: Throwable) {}

            // Clearing only when it still holds this player keeps a newer player's reference
            // intact.
            if (playerRef.value == exo) {
                playerRef.value = null
            }
        }
    }

    Surface(
        color = color.copy(alpha = 0.10f),
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    onClick = onToggle,
                    modifier = Modifier.size(40.dp),
                    shape = CircleShape,
                    color = color,
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        // The glyph is black on a white fill and white otherwise, so it stays
                        // visible on the button colour.
                        if (isBuffering.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(20.dp),
                                strokeWidth = 2.dp,
                                color = if (color == Color.White) Color.Black else Color.White,
                            )
                        } else {
                            Icon(
                                imageVector =
                                    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = null,
                                tint = if (color == Color.White) Color.Black else Color.White,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = displayName(item),
                        style = MaterialTheme.typography.labelMedium,
                        color = color,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Order matters: an error wins. A stopped card with unknown duration shows the
                    // file size, or an empty string if sizeBytes is null. Otherwise position and
                    // duration are shown, e.g. 65,300 ms of 190,000 ms reads 01:05 / 03:10.
                    val statusText = when {
                        hasError.value -> stringResource(R.string.audio_load_failed)
                        !isPlaying && durationMs.longValue <= 0L ->
                            item.sizeBytes?.let { Formatter.formatFileSize(ctx, it) } ?: ""

                        else -> "${formatDuration(positionMs.longValue)} / ${formatDuration(durationMs.longValue)}"
                    }
                    Text(
                        text = statusText,
                        style = MaterialTheme.typography.labelSmall,
                        color = color.copy(alpha = 0.7f),
                    )
                    // The slider needs a known positive duration for its range and is hidden after
                    // an error.
                    if (isPlaying || durationMs.longValue > 0L) {
                        if (durationMs.longValue > 0 && !hasError.value) {
                            // Clamping keeps a polled position that runs slightly past the
                            // duration inside valueRange.
                            val value = positionMs.longValue.coerceIn(0L, durationMs.longValue).toFloat()
                            // Dragging updates the displayed position at once and seeks only when
                            // a player exists.
                            Slider(
                                value = value,
                                onValueChange = {
                                    positionMs.longValue = it.toLong()
                                    playerRef.value?.seekTo(positionMs.longValue)
                                },
                                valueRange = 0f..durationMs.longValue.toFloat(),
                                colors = SliderDefaults.colors(
                                    thumbColor = color,
                                    activeTrackColor = color,
                                    inactiveTrackColor = color.copy(alpha = 0.24f),
                                ),
                                modifier = Modifier.height(24.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Formats milliseconds as mm:ss
private fun formatDuration(ms: Long): String {
    // Integer division truncates toward zero, so 125,999 ms gives 125 s, shown as 02:05. Minutes
    // are not capped, so 3,600,000 ms shows as 60:00. Locale.US keeps the digits ASCII.
    val totalSeconds = ms / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format(Locale.US, "%02d:%02d", minutes, seconds)
}

/** The attachment's file name, else the last segment of its URL. */
private fun displayName(item: MessageMediaExtractor.MediaItem): String =
    item.fileName?.takeIf { it.isNotBlank() } ?: Uri.decode(item.url.substringAfterLast('/').substringBefore('?'))
