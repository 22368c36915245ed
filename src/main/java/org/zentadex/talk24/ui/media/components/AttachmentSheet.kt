/*
 * Shows a modal bottom sheet with six attachment actions: camera and video recording, then a
 * divider, then photos, documents, audio and voice message. Each row pairs a Russian label with a
 * Material icon. Its click handler is a remembered lambda that calls the matching action callback
 * and then onDismiss. Hiding the sheet is left to the caller's onDismiss, which also receives the
 * sheet's own dismiss requests.
 */
package org.zentadex.talk24.ui.media.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bottom-sheet with the attachment action list.
 * Each row is self-explanatory; clicking fires the callback then dismisses the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("LongMethod")
@Composable
fun AttachmentSheet(
    onDismiss: () -> Unit,
    onPickImages: () -> Unit,
    onPickFiles: () -> Unit,
    onPickAudio: () -> Unit,
    onOpenCamera: () -> Unit,
    onRecordVideo: () -> Unit,
    onRecordVoice: () -> Unit,
) {
    // onDismissRequest fires when the user swipes the sheet down or taps outside it, so a plain
    // dismissal and a chosen action both end in the same onDismiss callback.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Leaves 32dp of space below the last row inside the sheet.
        Column(
            modifier = Modifier.padding(bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // remember is keyed on both the action and onDismiss, so the wrapper is rebuilt only
            // when either one changes. If the caller passes new lambda instances on every
            // recomposition, the keys differ each time and the wrapper is recreated too.
            val onOpenCameraTracked = remember(onOpenCamera, onDismiss) { { onOpenCamera(); onDismiss() } }
            // The icon's contentDescription is null, so accessibility services read the row's
            // headline text instead.
            ListItem(
                headlineContent = { Text("Камера") },
                leadingContent = { Icon(Icons.Default.CameraAlt, null) },
                modifier = Modifier.clickable(onClick = onOpenCameraTracked),
            )
            val onRecordVideoTracked = remember(onRecordVideo, onDismiss) { { onRecordVideo(); onDismiss() } }
            ListItem(
                headlineContent = { Text("Запись видео") },
                leadingContent = { Icon(Icons.Default.Videocam, null) },
                modifier = Modifier.clickable(onClick = onRecordVideoTracked),
            )
            // Separates the two capture actions above from the pick and record actions below.
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            val onPickImagesTracked = remember(onPickImages, onDismiss) { { onPickImages(); onDismiss() } }
            ListItem(
                headlineContent = { Text("Фотографии") },
                leadingContent = { Icon(Icons.Default.PhotoLibrary, null) },
                modifier = Modifier.clickable(onClick = onPickImagesTracked),
            )
            val onPickFilesTracked = remember(onPickFiles, onDismiss) { { onPickFiles(); onDismiss() } }
            ListItem(
                headlineContent = { Text("Документы") },
                leadingContent = { Icon(Icons.Default.Description, null) },
                modifier = Modifier.clickable(onClick = onPickFilesTracked),
            )
            val onPickAudioTracked = remember(onPickAudio, onDismiss) { { onPickAudio(); onDismiss() } }
            ListItem(
                headlineContent = { Text("Аудио") },
                leadingContent = { Icon(Icons.Default.AudioFile, null) },
                modifier = Modifier.clickable(onClick = onPickAudioTracked),
            )
            // Same pattern as the other rows: the voice callback runs first, then onDismiss.
            val onRecordVoiceTracked = remember(onRecordVoice, onDismiss) { { onRecordVoice(); onDismiss() } }
            ListItem(
                headlineContent = { Text("Голосовое сообщение") },
                leadingContent = { Icon(Icons.Default.Mic, null) },
                modifier = Modifier.clickable(onClick = onRecordVoiceTracked),
            )
        }
    }
}
