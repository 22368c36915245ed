/*
 * Uploads a chosen image and stores its URL in the card editor: the uri is copied to a temp file
 * and uploaded through XmppManager.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import org.zentadex.talk24.data.XmppManager

internal suspend fun uploadRecommendedCardImage(
    context: Context,
    uri: Uri,
    xmppManager: XmppManager,
    onChange: (RecommendedCardEditorState) -> Unit,
    editor: RecommendedCardEditorState,
    uploading: MutableState<Boolean>
) {
    uploading.value = true
    try {
        val path = copyUriToTempFile(context, uri)
        val url = xmppManager.uploadFile(path)
        // Only a non-blank URL reaches onChange, as a copy of editor with imageUrl replaced; a
        // blank URL leaves the editor unchanged.
        if (url.isNotBlank()) {
            onChange(editor.copy(imageUrl = url))
        }
    } catch (exception: Exception) {
        val message = exception.localizedMessage ?: exception.javaClass.simpleName
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } finally {
        // Cleared in finally, so a failed upload that shows a Toast still ends the busy state.
        uploading.value = false
    }
}
