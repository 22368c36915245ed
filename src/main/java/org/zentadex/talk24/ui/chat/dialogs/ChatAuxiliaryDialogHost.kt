/*
 * Gathers the chat screen's secondary overlays into one composable so the screen only passes flags
 * and callbacks. Most overlays open from caller-owned booleans and report dismissal back through
 * callbacks, while the YouTube dialog is driven entirely by the view model's search state. Sending
 * a file or a chosen video goes straight to the view model.
 */
package org.zentadex.talk24.ui.chat.dialogs

import androidx.compose.runtime.Composable
import org.zentadex.talk24.model.ChatMessage
import org.zentadex.talk24.model.RoomDirectory
import org.zentadex.talk24.model.RoomParticipant
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.messages.StarredMessagesSheet
import org.zentadex.talk24.ui.media.components.ChatAttachmentSheetHost
import org.zentadex.talk24.ui.media.components.YouTubeSearchDialog

@Composable
fun ChatAuxiliaryDialogHost(
    viewModel: ChatViewModel,
    starredMessages: List<ChatMessage>,
    showStarredMessages: Boolean,
    onDismissStarredMessages: () -> Unit,
    onStarredMessageClick: (ChatMessage) -> Unit,
    showAttachmentSheet: Boolean,
    onDismissAttachmentSheet: () -> Unit,
    onRecordVoice: () -> Unit,
    isRecordingVoice: Boolean,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    participant: RoomParticipant?,
    roomDirectory: RoomDirectory,
    onDismissParticipantManagement: () -> Unit,
    isClearHistoryVisible: Boolean,
    clearHistoryLocalOnly: Boolean,
    displayTitle: String,
    onConfirmClearHistory: () -> Unit,
    onDismissClearHistory: () -> Unit
) {
    // 星标消息面板
    if (showStarredMessages) {
        StarredMessagesSheet(
            starredMessages = starredMessages,
            onDismiss = onDismissStarredMessages,
            onMessageClick = onStarredMessageClick
        )
    }

    // YouTube 搜索与选择面板
    val hasYouTubeSearchSession = viewModel.isSearchingYouTube ||
        viewModel.youtubeSearchResults.isNotEmpty() ||
        viewModel.youtubeSearchError != null
    // The dialog stays up while a search runs, once results exist, or after an error, so a failed
    // search with no results still shows its error.
    if (hasYouTubeSearchSession) {
        YouTubeSearchDialog(
            query = viewModel.youtubeSearchQuery,
            videos = viewModel.youtubeSearchResults,
            isLoading = viewModel.isSearchingYouTube,
            error = viewModel.youtubeSearchError,
            onDismiss = viewModel::clearYouTubeSearch,
            onVideoSelected = viewModel::sendYouTubeResult
        )
    }

    // 附件发送面板
    ChatAttachmentSheetHost(
        visible = showAttachmentSheet,
        onSendFile = viewModel::sendFile,
        onDismiss = onDismissAttachmentSheet,
        onRecordVoice = onRecordVoice
    )

    // Stop and cancel both go back to the caller, which owns the recording flag that closes this
    // dialog.
    if (isRecordingVoice) {
        VoiceRecordingDialog(
            onStop = onStopRecording,
            onCancel = onCancelRecording
        )
    }

    // This is composed on every pass, and the nullable participant is handed over without a check
    // here.
    ChatParticipantManagementDialog(
        participant = participant,
        roomDirectory = roomDirectory,
        viewModel = viewModel,
        onDismiss = onDismissParticipantManagement
    )

    // Visibility and the local-only choice are passed through unchanged rather than wrapped in an
    // if, unlike the starred and recording overlays.
    ChatClearHistoryConfirmDialog(
        visible = isClearHistoryVisible,
        localOnly = clearHistoryLocalOnly,
        displayTitle = displayTitle,
        onConfirm = onConfirmClearHistory,
        onDismiss = onDismissClearHistory
    )
}
