/*
 * Compose side effects for the chat screen: dismissing an entry message after a pause, flagging
 * the view model's chat as active while in composition, and toasting each voice call error
 * emission.
 */
package org.zentadex.talk24.ui.chat.effects

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import org.zentadex.talk24.R
import org.zentadex.talk24.ui.chat.ChatViewModel

@Composable
fun EntryMessageAutoDismissEffect(
    entryMessageKey: String?,
    onDismiss: () -> Unit
) {
    // A new key cancels the pending wait and restarts the 6.5 second timer; a null key dismisses
    // nothing.
    LaunchedEffect(entryMessageKey) {
        if (entryMessageKey != null) {
            delay(6500L)
            onDismiss()
        }
    }
}

@Composable
fun ChatActiveLifecycleEffect(
    viewModel: ChatViewModel,
    contactJid: String,
    isContactRole: Boolean
) {
    // On a contact or role change, onDispose runs first, so the flag goes false and then true.
    DisposableEffect(contactJid, isContactRole) {
        viewModel.setChatActive(true)
        onDispose {
            viewModel.setChatActive(false)
        }
    }
}

@Composable
fun VoiceCallErrorToastEffect(viewModel: ChatViewModel) {
    val context = LocalContext.current
    
    LaunchedEffect(Unit) {
        viewModel.voiceCallError.collect {
            Toast.makeText(context, context.getString(R.string.voice_call_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
