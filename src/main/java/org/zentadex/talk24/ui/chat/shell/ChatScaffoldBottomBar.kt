/*
 * Decides what fills the bottom of the chat screen and connects the message input to the chat view
 * model. A when picks, in priority order, a read-only bar, a connection-lost banner or the
 * composer. Only the composer branch collects upload state, starts the empty-query sticker search
 * and builds the helper that sends picked media. Picked GIFs, stickers and recent items are all
 * sent through the same text-and-send calls as typed messages.
 */
package org.zentadex.talk24.ui.chat.shell

import android.Manifest
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.zentadex.talk24.data.KlipyMediaType
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.ui.chat.ChatViewModel
import org.zentadex.talk24.ui.chat.composer.ChatInput

/**
 * Bottom bar content: read-only banner, error banner, or the chat input.
 * The [onScrollToBottom] FAB is rendered together with the input inside a [Box].
 */
@Composable
internal fun ChatScaffoldBottomBar(
    viewModel: ChatViewModel,
    connectionState: XmppManager.ConnectionState,
    isReadOnly: Boolean,
    showErrorBanner: Boolean,
    isRestricted: Boolean,
    canBypassRestriction: Boolean,
    isSending: Boolean,
    isUrlPreviewEnabled: Boolean,
    showScrollToBottom: Boolean,
    unreadCount: Int,
    onAttach: () -> Unit,
    onStartRecording: (String) -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onScrollToBottom: () -> Unit,
) {
    // Order sets priority: a read-only chat shows its bar even when the connection-lost banner
    // would also apply.
    when {
        isReadOnly -> SystemNotificationReadOnlyBar()
        // While this banner shows, it replaces the input entirely, so no text can be typed or sent
        // until the error flag clears.
        showErrorBanner -> Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.errorContainer,
            tonalElevation = 2.dp,
        ) {
            Text(
                text = "Connection lost",
                modifier = Modifier.padding(12.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
        else -> {
            // Collected only when the input is shown; an upload in progress or a send in progress
            // both mark the input as sending.
            val isUploading by viewModel.isUploading.collectAsStateWithLifecycle(initialValue = false)
            // The picker's row for an empty query lists the trending stickers.
            LaunchedEffect(viewModel) { viewModel.searchKlipy(KlipyMediaType.STICKER, "") }
            // A picked GIF or sticker is sent as its link.
            val sendPicked: (String) -> Unit = { url ->
                val draft = viewModel.messageText
                viewModel.onTextChanged(url)
                viewModel.sendMessage()
                viewModel.onTextChanged(draft)
            }
            // The Box lets the scroll-to-bottom button sit on top of the input rather than in a
            // row beside it.
            Box {
                // sendPicked puts the link in place of the typed draft, calls sendMessage, then
                // puts the draft back, so the user's unsent text survives. The recent row is fed
                // the sticker results. Sending needs an Authenticated connection plus either no
                // restriction or the right to bypass it.
                ChatInput(
                    text = viewModel.messageText,
                    onTextChange = { viewModel.onTextChanged(it) },
                    onSend = { viewModel.sendMessage() },
                    onAttach = onAttach,
                    replyTo = viewModel.replyingTo,
                    onCancelReply = { viewModel.replyingTo = null },
                    isSending = isSending || isUploading,
                    onVoiceRecord = { onStartRecording(Manifest.permission.RECORD_AUDIO) },
                    onRecordingSend = onStopRecording,
                    onRecordingCancel = onCancelRecording,
                    onGifSelected = sendPicked,
                    onStickerSelected = sendPicked,
                    onRecentSelected = sendPicked,
                    gifResults = viewModel.gifResults,
                    recentGifResults = viewModel.stickerResults,
                    isGifLoading = viewModel.isSearchingGifs,
                    isRecentLoading = viewModel.isSearchingStickers,
                    onGifQueryChange = { query -> viewModel.searchKlipy(KlipyMediaType.GIF, query) },
                    isSendEnabled = connectionState is XmppManager.ConnectionState.Authenticated &&
                        (!isRestricted || canBypassRestriction),
                )
                // Composed after ChatInput so it draws above it within the Box.
                if (showScrollToBottom) {
                    ScrollToBottomFab(
                        unreadCount = unreadCount,
                        onClick = onScrollToBottom,
                    )
                }
            }
        }
    }
}
