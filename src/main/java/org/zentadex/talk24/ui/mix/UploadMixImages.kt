/*
 * Copies picked images to cache files, uploads each one, and appends the returned URLs to an image
 * block. It then replaces that block in the list and in the editor state. isUploading is set for
 * the whole call, and uploadError receives any failure message.
 */
package org.zentadex.talk24.ui.mix

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

suspend fun uploadMixImages(
    isUploading: MutableState<Boolean>,
    uploadError: MutableState<String?>,
    uris: List<Uri>,
    context: Context,
    uploadFile: suspend (File) -> String,
    block: MixPostBlock,
    blocks: SnapshotStateList<MixPostBlock>,
    editingBlock: MutableState<MixPostBlock?>,
) {
    isUploading.value = true
    uploadError.value = null
    runCatching {
        // Handles at most 12 URIs in order, and any failed copy or upload stops the rest.
        uris.take(12).map { uri ->
            val file: File = copyMixUriToCacheFile(context, uri, "mix-image")
            uploadFile(file)
        }
    }.onSuccess { urls: List<String> ->
        val nextBlock: MixPostBlock = block.copy(urls = (block.urls + urls).take(12))
        blocks.replaceBlock(block.id) { nextBlock }
        editingBlock.value = nextBlock
    }.onFailure { throwable: Throwable -> uploadError.value = throwable.message ?: throwable.toString() }
    isUploading.value = false
}
