package org.zentadex.talk24.ui.mix.manage

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodes the picked image on the IO dispatcher and stores it as the selected bitmap.
internal suspend fun pickAvatar(
    context: Context,
    uri: Uri,
    setUploadError: (String?) -> Unit,
    setSelectedBitmap: (Bitmap?) -> Unit,
) {
    // Drops a stale error before the new pick is decoded.
    setUploadError(null)
    // A failed decode leaves the previously selected bitmap in place.
    runCatching {
        withContext(Dispatchers.IO) { decodeAvatarBitmap(context, uri) }
    }.onSuccess { bitmap ->
        setSelectedBitmap(bitmap)
    }.onFailure { e ->
        setUploadError(e.localizedMessage ?: "avatar_decode_failed")
    }
}
