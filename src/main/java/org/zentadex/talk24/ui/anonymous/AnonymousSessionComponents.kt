/*
 * Provides the Compose pieces and helpers for an anonymous chat session. The top bar and each
 * message bubble switch behaviour on selection state that the caller owns and passes in as a count
 * or a flag. Each bubble keeps only its own menu visibility and sends reply, copy and select
 * requests back through callbacks. The plain helpers turn a message into a ChatMessage for
 * previews, copy message bodies to the clipboard, copy a content Uri into a cache file with a
 * guessed extension, and map kind strings to media types.
 */
package org.zentadex.talk24.ui.anonymous

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import org.zentadex.talk24.R
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.MessageStatus
import org.zentadex.talk24.ui.media.components.MediaContent
import org.zentadex.talk24.util.MessageMediaExtractor

/**
 * Two modes are chosen by selectedCount. A positive count, such as 3, replaces the title with "3"
 * and shows copy and clear actions. A count of zero shows the chat title, the matched subtitle and
 * a round leave button. A negative count shows the title and the leave button but no subtitle,
 * because the subtitle needs exactly zero.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnonymousSessionTopBar(
    selectedCount: Int,
    onBack: () -> Unit,
    onLeave: () -> Unit,
    onClearSelection: () -> Unit,
    onCopySelected: () -> Unit
) {
    TopAppBar(
        title = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    if (selectedCount > 0) selectedCount.toString() else stringResource(R.string.anon_chat_title),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
                if (selectedCount == 0) {
                    Text(
                        stringResource(R.string.anon_matched),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.back))
            }
        },
        actions = {
            if (selectedCount > 0) {
                IconButton(onClick = onCopySelected) {
                    Icon(
                        Icons.Default.ContentCopy,
                        contentDescription = stringResource(R.string.copy_selection)
                    )
                }
                IconButton(onClick = onClearSelection) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cancel))
                }
            } else {
                // Leaving uses a tinted 54dp circular Surface with its own onClick rather than an
                // IconButton, so it is larger and visually distinct from the selection actions.
                Surface(
                    onClick = onLeave,
                    modifier = Modifier.padding(horizontal = 10.dp).size(54.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.58f)
                ) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = stringResource(R.string.anon_back_to_random),
                        modifier = Modifier.size(24.dp)
                    )
                }
            }
        }
    )
}

/**
 * Draws one chat bubble whose gestures depend on isSelectionMode. In selection mode a tap or a
 * long press calls onSelect and a double tap does nothing. Outside selection mode a tap does
 * nothing, a double tap replies and a long press opens the message menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun AnonymousMessageItem(
    message: AnonymousMessage,
    isSelected: Boolean,
    isSelectionMode: Boolean,
    onSelect: () -> Unit,
    onReply: (AnonymousMessage) -> Unit,
    onCopy: (AnonymousMessage) -> Unit,
    playingAudioUrl: String?,
    onToggleAudio: (String) -> Unit
) {
    val alignment = if (message.fromMe) AbsoluteAlignment.CenterRight else AbsoluteAlignment.CenterLeft
    // Selection is checked first, so a selected message of your own gets the stronger 0.24 primary
    // tint rather than the usual 0.14.
    val bubbleColor = when {
        isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.24f)
        message.fromMe -> MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)
        else -> MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.55f)
    }
    // The colour animates, so selecting or clearing a bubble fades between tints instead of
    // jumping.
    val targetBubbleColor by animateColorAsState(bubbleColor, label = "anonymous_bubble")
    val textColor = if (message.fromMe) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSecondaryContainer
    var showMenu by remember { mutableStateOf(false) }
    // The small 8dp corner sits at the bottom on the sender's side: right for your own messages,
    // left for the other person's.
    val shape = RoundedCornerShape(
        topStart = 26.dp,
        topEnd = 26.dp,
        bottomStart = if (message.fromMe) 26.dp else 8.dp,
        bottomEnd = if (message.fromMe) 8.dp else 26.dp
    )
    // Long press toggles selection while selecting, otherwise opens the message menu
    val onLongClick = remember(isSelectionMode, onSelect) {
        {
            if (isSelectionMode) {
                onSelect()
            } else {
                showMenu = true
            }
        }
    }
    // The remember keys list every value the lambda captures, so a new lambda is built when the
    // mode, the callback or the message changes. Without the message key, a reused item could
    // reply to a message captured earlier.
    val onDoubleClick = remember(isSelectionMode, onReply, message) {
        {
            if (!isSelectionMode) {
                onReply(message)
            }
        }
    }
    // Outside selection mode a single tap has no effect, which leaves double tap free to mean
    // reply.
    val onClick = remember(isSelectionMode, onSelect) {
        {
            if (isSelectionMode) {
                onSelect()
            }
        }
    }
    // No keys are needed because this lambda only writes showMenu, which is the same remembered
    // state object for the item's lifetime.
    val onMenuDismiss = remember {
        {
            showMenu = false
        }
    }
    // Each menu action first closes the menu and then forwards the request, so the menu never
    // stays open after a choice.
    val onMenuReply = remember(onReply, message) {
        {
            showMenu = false
            onReply(message)
        }
    }
    val onMenuCopy = remember(onCopy, message) {
        {
            showMenu = false
            onCopy(message)
        }
    }
    // The menu's Select calls the same onSelect as a tap in selection mode. Whether this starts
    // selection mode depends on the caller's state.
    val onMenuSelect = remember(onSelect) {
        {
            showMenu = false
            onSelect()
        }
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = alignment
    ) {
        // Bubbles are capped at 320dp wide. combinedClickable sends tap, double tap and long press
        // to the mode-aware lambdas above.
        Surface(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .combinedClickable(
                    onLongClick = onLongClick,
                    onDoubleClick = onDoubleClick,
                    onClick = onClick
                ),
            shape = shape,
            color = targetBubbleColor,
            tonalElevation = 1.dp
        ) {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                // Only kind "text" is drawn as text. Every other kind treats body as a media URL
                // and wraps it as a single MediaItem, so an unknown kind is shown as FILE.
                if (message.kind == "text") {
                    Text(
                        message.body,
                        style = MaterialTheme.typography.bodyLarge,
                        color = textColor,
                        fontWeight = FontWeight.Medium
                    )
                } else {
                    // The image click handler is empty, so tapping an image inside a bubble does
                    // nothing here.
                    MediaContent(
                        displayMedia = listOf(
                            MessageMediaExtractor.MediaItem(
                                url = message.body,
                                type = mapAnonymousMediaType(message.kind)
                            )
                        ),
                        currentAudioUrl = playingAudioUrl,
                        onToggleAudio = onToggleAudio,
                        onImageClick = { },
                        color = textColor
                    )
                }
            }
        }

        // The menu is placed inside the same Box as the bubble, and its visibility is driven only
        // by this item's showMenu.
        AnonymousMessageMenu(
            expanded = showMenu,
            onDismiss = onMenuDismiss,
            onReply = onMenuReply,
            onCopy = onMenuCopy,
            onSelect = onMenuSelect
        )
    }
}

/**
 * A 64dp rounded square with an error tint that calls onLeave. Its position comes entirely from
 * the modifier the caller passes.
 */
@Composable
internal fun AnonymousFloatingHangup(
    modifier: Modifier,
    onLeave: () -> Unit
) {
    Surface(
        onClick = onLeave,
        modifier = modifier
            .size(64.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.82f),
        shadowElevation = 10.dp
    ) {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.anon_back_to_random),
            modifier = Modifier.size(38.dp)
        )
    }
}

/**
 * Shows three entries, reply, copy and select, each calling its callback directly. Closing the
 * menu is left to those callbacks or to onDismiss.
 */
@Composable
internal fun AnonymousMessageMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onSelect: () -> Unit
) {
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.reply)) },
            leadingIcon = { Icon(Icons.AutoMirrored.Filled.Reply, null) },
            onClick = onReply
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.copy)) },
            leadingIcon = { Icon(Icons.Default.ContentCopy, null) },
            onClick = onCopy
        )
        DropdownMenuItem(
            text = { Text(stringResource(R.string.select)) },
            leadingIcon = { Icon(Icons.Default.CheckCircle, null) },
            onClick = onSelect
        )
    }
}

/**
 * Bottom sheet of attachment choices. The gallery and video rows call their picker first and then
 * onDismiss, so the picker is requested before the sheet closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnonymousAttachmentSheet(
    onDismiss: () -> Unit,
    onPickImages: () -> Unit,
    onPickVideo: () -> Unit
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.padding(bottom = 32.dp)) {
            ListItem(
                headlineContent = { Text(stringResource(R.string.pick_from_gallery)) },
                supportingContent = { Text(stringResource(R.string.pick_multiple_media_hint)) },
                leadingContent = { Icon(Icons.Default.Image, null) },
                modifier = Modifier.clickable { onPickImages(); onDismiss() }
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.pick_video)) },
                supportingContent = { Text(stringResource(R.string.pick_video_hint)) },
                leadingContent = { Icon(Icons.Default.VideoLibrary, null) },
                modifier = Modifier.clickable { onPickVideo(); onDismiss() }
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.take_photo)) },
                supportingContent = { Text(stringResource(R.string.take_photo_hint)) },
                leadingContent = { Icon(Icons.Default.PhotoCamera, null) }
            )
            HorizontalDivider(Modifier.padding(vertical = 4.dp))
            ListItem(
                headlineContent = { Text(stringResource(R.string.send_file)) },
                supportingContent = { Text(stringResource(R.string.send_file_hint)) },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.InsertDriveFile, null) }
            )
        }
    }
}

/**
 * Non-numeric ids fall back to the timestamp, so "abc" at 1700 becomes id 1700. Text goes into
 * body and anything else into mediaUrlsSerialized, with the unused field left as "". The status is
 * always SENT, and the label fills owner, contact and sender nickname.
 */
internal fun AnonymousMessage.toChatMessageForPreview(senderLabel: String): ChatMessage =
    ChatMessage(
        id = id.toLongOrNull() ?: timestamp,
        ownerJid = senderLabel,
        contactJid = senderLabel,
        body = if (kind == "text") body else "",
        timestamp = timestamp,
        isSentByMe = fromMe,
        status = MessageStatus.SENT,
        senderNickname = senderLabel,
        mediaUrlsSerialized = if (kind != "text") body else ""
    )

/**
 * Joins bodies in list order with a blank line between them, so ["hi", "yo"] becomes "hi\n\nyo".
 * Media messages add their URL string. An empty list puts an empty clip on the clipboard, and the
 * success toast is still shown.
 */
internal fun copyAnonymousMessages(context: Context, messages: List<AnonymousMessage>) {
    val text = messages.joinToString("\n\n") { it.body }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Anonymous messages", text))
    Toast.makeText(
        context,
        context.getString(R.string.copy_to_clipboard_success),
        Toast.LENGTH_SHORT
    ).show()
}

/**
 * Takes the extension from the MIME type that the content resolver reports, using MimeTypeMap. A
 * null or blank result falls back by kind: "video" gives mp4, "audio" gives m4a, and "image" or
 * any other value gives jpg. For example, "video/mp4" gives mp4, while an audio Uri with an
 * unknown type and fallbackKind "audio" gives m4a.
 */
internal fun uriToFile(context: Context, uri: Uri, fallbackKind: String): File {
    val mimeType: String? = context.contentResolver.getType(uri)
    var extension: String? = mimeType?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        ?.takeIf { it.isNotBlank() }

    if (extension == null) {
        extension = when (fallbackKind) {
            "video" -> "mp4"
            "audio" -> "m4a"
            "image" -> "jpg"
            else -> "jpg"
        }
    }

    // The file goes in the app cache directory, named with the current time in milliseconds and
    // the chosen extension.
    val file = File(context.cacheDir, "temp_anon_media_${System.currentTimeMillis()}.$extension")
    // If the resolver returns no stream, nothing is written and the returned File points to a path
    // that was never created. use() closes both streams even if copyTo throws.
    context.contentResolver.openInputStream(uri)?.use { input ->
        FileOutputStream(file).use { output ->
            input.copyTo(output)
        }
    }
    return file
}

/**
 * Maps kind strings to media types. Any value not listed, including "text", becomes FILE.
 */
internal fun mapAnonymousMediaType(kind: String): MessageMediaExtractor.MediaType =
    when (kind) {
        "image" -> MessageMediaExtractor.MediaType.IMAGE
        "audio" -> MessageMediaExtractor.MediaType.AUDIO
        "video" -> MessageMediaExtractor.MediaType.VIDEO
        else -> MessageMediaExtractor.MediaType.FILE
    }
