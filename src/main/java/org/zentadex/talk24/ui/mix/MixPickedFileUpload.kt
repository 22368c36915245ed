/*
 * Copies a picked content URI into a cache file, uploads it, and swaps the block for a copy whose
 * urls hold only the returned URL, in the list and as the editing block.
 */
package org.zentadex.talk24.ui.mix

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal suspend fun uploadPickedFile(
    isUploading: MutableState<Boolean>,
    uploadError: MutableState<String?>,
    block: MixPostBlock,
    context: Context,
    uri: Uri,
    uploadFile: suspend (File) -> String,
    blocks: SnapshotStateList<MixPostBlock>,
    editingBlockState: MutableState<MixPostBlock?>,
) {
    isUploading.value = true
    uploadError.value = null

    runCatching {
        val sourceFile = copyMixUriToCacheFile(
            context,
            uri,
            when (block.type) {
                MixPostBlockType.Video -> "mix-video"
                MixPostBlockType.Audio -> "mix-audio"
                MixPostBlockType.Pdf -> "mix-pdf"
                else -> "mix-file"
            },
        )
        val downloadUrl = uploadFile(sourceFile)
        block.copy(urls = listOf(downloadUrl))
    }.onSuccess { updatedBlock ->
        blocks.replaceBlock(block.id) { updatedBlock }
        editingBlockState.value = updatedBlock
    }.onFailure { error ->
        uploadError.value = error.message ?: error.toString()
    }

    // Cleared whether the copy or the upload threw; on failure the error text falls back to
    // toString when message is null.
    isUploading.value = false
}
