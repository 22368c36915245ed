package org.zentadex.talk24.ui.chat.composer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.zentadex.talk24.R
import org.zentadex.talk24.data.GifResult
import org.zentadex.talk24.model.ChatMessage

/** The message being replied to, above the input row, with a button that drops the reply. */
@Composable
internal fun ReplyPreview(replyTo: ChatMessage, onCancelReply: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.reply_button),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                text = replyTo.body.ifBlank { stringResource(R.string.reply_media_attachment) },
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        IconButton(onClick = onCancelReply) {
            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close_cd))
        }
    }
}

/**
 * Emoji row plus a GIF/sticker search: the query goes to onGifQueryChange, a tapped result's URL
 * to onGifSelected; recent results are listed while the query is empty.
 */
@Composable
internal fun EmojiQuickBar(
    text: String,
    onTextChange: (String) -> Unit,
    isEmojiEnabled: Boolean,
    onEmojiSelected: (String) -> Unit,
    gifResults: List<GifResult>,
    recentGifResults: List<GifResult>,
    isGifLoading: Boolean,
    isRecentLoading: Boolean,
    onGifSelected: (String) -> Unit,
    onStickerSelected: (String) -> Unit,
    onRecentSelected: (String) -> Unit,
    onGifQueryChange: (String) -> Unit,
) {
    var query by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
        if (isEmojiEnabled) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(QUICK_EMOJIS) { emoji ->
                    Text(
                        text = emoji,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.clickable {
                            onTextChange(text + emoji)
                            onEmojiSelected(emoji)
                        }.padding(4.dp),
                    )
                }
            }
        }
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                onGifQueryChange(it)
            },
            placeholder = { Text(stringResource(R.string.gif_search_hint)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        val showingRecent = query.isBlank()
        val shown = if (showingRecent) recentGifResults else gifResults
        if ((if (showingRecent) isRecentLoading else isGifLoading) && shown.isEmpty()) {
            Text(stringResource(R.string.emoji_category_gifs), style = MaterialTheme.typography.labelSmall)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.height(88.dp)) {
            items(shown, key = { it.shareUrl }) { result ->
                AsyncImage(
                    model = result.previewUrl,
                    contentDescription = result.title,
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            when {
                                showingRecent -> onRecentSelected(result.shareUrl)
                                result.type == org.zentadex.talk24.data.KlipyMediaType.STICKER -> onStickerSelected(result.shareUrl)
                                else -> onGifSelected(result.shareUrl)
                            }
                        },
                )
            }
        }
    }
}

private val QUICK_EMOJIS = listOf("😀", "😂", "😍", "😘", "😊", "😉", "😢", "😮", "👍", "👏", "🙏", "❤️", "🔥", "🎉")

/** Shown instead of the input row while a voice note is recorded: cancel or send it. */
@Composable
internal fun ProfessionalRecordingBar(onRecordingSend: () -> Unit, onRecordingCancel: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onRecordingCancel) {
            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.cancel_button))
        }
        Icon(Icons.Default.Mic, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text(
            text = stringResource(R.string.recording_indicator),
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        IconButton(onClick = onRecordingSend) {
            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send_cd))
        }
    }
}

/**
 * The text field with emoji, attach and send buttons. With no text the send button becomes the
 * voice-note button; send is enabled only when isSendEnabled.
 */
@Composable
internal fun MainInputRow(
    text: String,
    onTextChange: (String) -> Unit,
    onEmojiClick: () -> Unit,
    onAttach: () -> Unit,
    onSend: () -> Unit,
    onVoiceRecord: () -> Unit,
    isSendEnabled: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onEmojiClick) {
            Icon(Icons.Default.EmojiEmotions, contentDescription = stringResource(R.string.emoji_picker_cd))
        }
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            placeholder = { Text(stringResource(R.string.message_hint)) },
            maxLines = 5,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onAttach) {
            Icon(Icons.Default.AttachFile, contentDescription = stringResource(R.string.attach_cd))
        }
        // Only an empty field offers the voice note; blank text is left to the send path's own check.
        if (text.isEmpty()) {
            IconButton(onClick = onVoiceRecord) {
                Icon(Icons.Default.Mic, contentDescription = stringResource(R.string.recording_indicator))
            }
        } else {
            IconButton(onClick = onSend, enabled = isSendEnabled) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send_cd))
            }
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(2.dp))
    }
}
