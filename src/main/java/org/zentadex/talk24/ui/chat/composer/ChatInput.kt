/*
 * Renders the chat composer as one elevated bar whose rows are stacked top to bottom: an optional
 * sending progress line, an optional reply preview, an optional emoji and GIF panel, and then
 * either the voice recording bar or the normal text input row. The message text, the reply target,
 * the recording flag and the GIF data all come from the caller, and user actions go back out
 * through callbacks. The only state kept here is whether the emoji panel is open, and the emoji
 * button in the input row toggles it.
 */
package org.zentadex.talk24.ui.chat.composer

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.data.GifResult
import org.zentadex.talk24.model.ChatMessage

/**
 * The caller owns the text and must write the value from onTextChange back into text, or typed
 * characters will not appear.
 */
@Suppress("VisualLintLongText")
@Composable
fun ChatInput(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttach: () -> Unit = {},
    isSending: Boolean = false,
    replyTo: ChatMessage? = null,
    onCancelReply: () -> Unit = {},
    isRecording: Boolean = false,
    onVoiceRecord: () -> Unit = {},
    onRecordingCancel: () -> Unit = {},
    onRecordingSend: () -> Unit = {},
    isEmojiEnabled: Boolean = true,
    onEmojiSelected: (String) -> Unit = {},
    gifResults: List<GifResult> = emptyList(),
    recentGifResults: List<GifResult> = emptyList(),
    isGifLoading: Boolean = false,
    isRecentLoading: Boolean = false,
    onGifSelected: (String) -> Unit = {},
    onStickerSelected: (String) -> Unit = {},
    onRecentSelected: (String) -> Unit = {},
    onGifQueryChange: (String) -> Unit = {},
    isSendEnabled: Boolean = true,
) {
    // This starts false and survives recompositions. Starting a recording does not reset it, so a
    // panel that was open before recording shows again once isRecording turns false.
    var emojiVisible by remember { mutableStateOf(false) }

    // The navigation bar and keyboard insets are applied here so the whole bar sits above the
    // system bar and rises with the keyboard.
    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        tonalElevation = 3.dp,
        shadowElevation = 8.dp,
    ) {
        // When rows appear or disappear, such as the reply preview or the emoji panel, the bar's
        // height change is animated rather than jumping.
        Column(
            modifier = Modifier.fillMaxWidth().animateContentSize(),
        ) {
            // The progress line only signals that a send is in progress. Whether sending is
            // allowed is controlled separately by isSendEnabled.
            if (isSending) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                )
            }

            if (replyTo != null) {
                ReplyPreview(replyTo, onCancelReply)
            }

            // The panel needs both conditions, so it is hidden during recording even while
            // emojiVisible stays true.
            if (emojiVisible && !isRecording) {
                EmojiQuickBar(
                    text = text,
                    onTextChange = onTextChange,
                    isEmojiEnabled = isEmojiEnabled,
                    onEmojiSelected = onEmojiSelected,
                    gifResults = gifResults,
                    recentGifResults = recentGifResults,
                    isGifLoading = isGifLoading,
                    isRecentLoading = isRecentLoading,
                    onGifSelected = onGifSelected,
                    onStickerSelected = onStickerSelected,
                    onRecentSelected = onRecentSelected,
                    onGifQueryChange = onGifQueryChange,
                )
            }

            // Exactly one of these two rows is shown at a time, which means the text field and its
            // emoji button are not available while recording.
            if (isRecording) {
                // --- STATE: RECORDING ---
                ProfessionalRecordingBar(
                    onRecordingSend = onRecordingSend,
                    onRecordingCancel = onRecordingCancel,
                )
            } else {
                // --- STATE: NORMAL INPUT ---
                MainInputRow(
                    text = text,
                    onTextChange = onTextChange,
                    onEmojiClick = { emojiVisible = !emojiVisible },
                    onAttach = onAttach,
                    onSend = onSend,
                    onVoiceRecord = onVoiceRecord,
                    isSendEnabled = isSendEnabled,
                )
            }
        }
    }
}
