/*
 * Turns a ChatViewModel file upload into a suspend File-to-String function that flags the upload's
 * progress in shared Compose state.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.runtime.MutableState
import java.io.File
import org.zentadex.talk24.ui.chat.ChatViewModel

private class AvatarUploader(
    private val viewModel: ChatViewModel,
    private val isUploadingAvatar: MutableState<Boolean>
) : suspend (File) -> String {
    override suspend fun invoke(file: File): String {
        isUploadingAvatar.value = true
        return try {
            viewModel.uploadFile(file)
        } finally {
            isUploadingAvatar.value = false
        }
    }
}
