/*
 * Renders an anonymous chat session as a Compose screen: it collects the view model's state and
 * shows its messages in a scrolling list, with a top bar, a composer and a floating hang-up
 * control, and sends user actions back to the view model. Local UI state lives in remembered state
 * and is lost when the screen leaves composition: the draft text, the reply target, the selected
 * message ids, the recording flag and the audio that is playing. Images and videos from the system
 * picker, and voice recordings from the recorder, all reach viewModel.sendMedia along with a kind
 * string. When the state reports no match, the screen calls onBackToMatching.
 */
package org.zentadex.talk24.ui.anonymous

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.chat.composer.ChatInput
import org.zentadex.talk24.util.VoiceRecorder

@Composable
fun AnonymousSessionScreen(viewModel: AnonymousChatViewModel, onBackToMatching: () -> Unit) {
    // State is collected in a lifecycle-aware way, so collection pauses while the screen is below
    // the started state.
    val s by viewModel.state.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    val context = LocalContext.current
    // Remembering the recorder keeps one instance across recompositions; the DisposableEffect
    // below cancels any recording it has left running.
    val recorder = remember { VoiceRecorder(context) }
    var input by remember { mutableStateOf("") }
    var showAttachmentSheet by remember { mutableStateOf(false) }

    var isRecording by remember { mutableStateOf(false) }

    // Holds the url of the one audio message that is playing: toggling the same url clears it and
    // toggling another replaces it, so at most one plays at a time.
    var playingVoiceId by remember { mutableStateOf<String?>(null) }
    var replyingTo by remember { mutableStateOf<AnonymousMessage?>(null) }
    // A non-empty set puts every list item into selection mode and passes the count to the top
    // bar; copying or clearing the selection empties it again.
    var selectedIds by remember { mutableStateOf<Set<String>>(emptySet()) }

    // The callback closes the attachment sheet even when the user cancels and uri is null; only a
    // non-null uri is copied to a file with uriToFile and sent with the kind "image".
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.sendMedia(uriToFile(context, it, "image"), "image") }
        showAttachmentSheet = false
    }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { viewModel.sendMedia(uriToFile(context, it, "video"), "video") }
        showAttachmentSheet = false
    }
    // Runs after the permission dialog; on a grant it starts recording at once into a new cache
    // file named with the current millis, the same path onVoiceRecord uses. isRecording is set
    // only if start does not throw, so a failed start leaves the composer in its normal mode.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val file = File(context.cacheDir, "anon_voice_${System.currentTimeMillis()}.m4a")
            runCatching { recorder.start(file) }.onSuccess { isRecording = true }
        } else {
            Toast.makeText(context, context.getString(R.string.error_permission_denied), Toast.LENGTH_SHORT).show()
        }
    }

    // Keyed on the message count, so it reruns whenever a message is added or removed and scrolls
    // to the last index; with 5 messages it scrolls to index 4. Changes that keep the count the
    // same do not scroll.
    LaunchedEffect(s.messages.size) {
        if (s.messages.isNotEmpty()) listState.animateScrollToItem(s.messages.size - 1)
    }
    // Keyed on matched: if matched is false on the first composition it navigates back at once,
    // and it does the same whenever matched later turns false, for example after leave().
    LaunchedEffect(s.matched) { if (!s.matched) onBackToMatching() }
    // The Unit key registers the effect once; on dispose it cancels any recording in progress, and
    // runCatching swallows any error from cancel.
    DisposableEffect(Unit) {
        onDispose { runCatching { recorder.cancel() } }
    }

    Scaffold(
        topBar = {
            AnonymousSessionTopBar(
                selectedCount = selectedIds.size,
                onBack = onBackToMatching,
                onLeave = { viewModel.leave() },
                onClearSelection = { selectedIds = emptySet() },
                onCopySelected = {
                    val selected = s.messages.filter { it.id in selectedIds }
                    copyAnonymousMessages(context, selected)
                    selectedIds = emptySet()
                }
            )
        },
        bottomBar = {
            ChatInput(
                text = input,
                onTextChange = { input = it },
                onSend = {
                    if (input.isNotBlank()) { viewModel.send(input); input = ""; replyingTo = null }
                },
                onAttach = { showAttachmentSheet = true },
                isSending = s.isUploading,
                replyTo = replyingTo?.let { it.toChatMessageForPreview(stringResource(R.string.anon_chat_title)) },
                onCancelReply = { replyingTo = null },
                isRecording = isRecording,
                onVoiceRecord = {
                    val hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    if (!hasPermission) {
                        // When permission is missing, the recording starts from the launcher
                        // callback above, but only if the user grants it.
                        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        val file = File(context.cacheDir, "anon_voice_${System.currentTimeMillis()}.m4a")
                        // runCatching stops a failure in recorder.start from crashing the screen;
                        // isRecording then stays false.
                        runCatching { recorder.start(file) }.onSuccess {
                            isRecording = true
                        }
                    }
                },
                onRecordingSend = {
                    isRecording = false
                    val file = recorder.stop()
                    if (file != null && file.exists()) viewModel.sendMedia(file, "audio")
                },
                onRecordingCancel = {
                    isRecording = false
                    recorder.cancel()
                }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.14f),
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.04f)
                        )
                    )
                )
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Items are keyed by message id, so selection and scroll position follow each
                // message as the list changes; Compose requires these keys to be unique.
                items(s.messages, key = { it.id }) { message ->
                    AnonymousMessageItem(
                        message = message,
                        isSelected = message.id in selectedIds,
                        isSelectionMode = selectedIds.isNotEmpty(),
                        onSelect = {
                            selectedIds = if (message.id in selectedIds) selectedIds - message.id else selectedIds + message.id
                        },
                        onReply = { replyingTo = it },
                        onCopy = {
                            copyAnonymousMessages(context, listOf(it))
                        },
                        playingAudioUrl = playingVoiceId,
                        onToggleAudio = { url -> playingVoiceId = if (playingVoiceId == url) null else url }
                    )
                }
                // The trailing spacer adds 8dp below the last message; the auto-scroll targets
                // index messages.size - 1, which is the last message and not this spacer item.
                item {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }

            // Drawn over the list at the bottom-left and calls leave(), the same as the leave
            // action in the top bar.
            AnonymousFloatingHangup(
                modifier = Modifier
                    .align(AbsoluteAlignment.BottomLeft)
                    .padding(start = 18.dp, bottom = 28.dp),
                onLeave = { viewModel.leave() }
            )
        }

        // The sheet shows only while the flag is true; both its dismiss action and each picker's
        // result callback set the flag back to false.
        if (showAttachmentSheet) {
            AnonymousAttachmentSheet(
                onDismiss = { showAttachmentSheet = false },
                onPickImages = { imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onPickVideo = { videoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)) }
            )
        }
    }
}
