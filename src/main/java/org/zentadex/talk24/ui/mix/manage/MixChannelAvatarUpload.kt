/*
 * Crops the bitmap into a file off the main thread, hands it to the caller's upload function and
 * reports the outcome through callbacks; the uploading flag brackets the whole attempt.
 */
package org.zentadex.talk24.ui.mix.manage

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes the cropped avatar on the IO dispatcher, uploads it and reports the resulting URL or error.
internal suspend fun uploadAvatar(
    context: Context,
    bitmap: Bitmap,
    zoom: Float,
    offsetX: Float,
    offsetY: Float,
    uploadFile: suspend (File) -> String,
    onAvatarUrlChange: (String) -> Unit,
    setSelectedBitmap: (Bitmap?) -> Unit,
    setLocalUploading: (Boolean) -> Unit,
    setUploadError: (String?) -> Unit,
) {
    setLocalUploading(true)
    setUploadError(null)
    runCatching {
        val file = withContext(Dispatchers.IO) {
            writeCroppedAvatarFile(context, bitmap, zoom, offsetX, offsetY)
        }
        uploadFile(file)
    }.onSuccess { url ->
        onAvatarUrlChange(url)
        // Cleared only on success, so a failed upload keeps the bitmap for a retry.
        setSelectedBitmap(null)
    }.onFailure { e ->
        setUploadError(e.localizedMessage ?: "avatar_upload_failed")
    }
    // Reached after either outcome, since runCatching turns the exception into a result.
    setLocalUploading(false)
}
