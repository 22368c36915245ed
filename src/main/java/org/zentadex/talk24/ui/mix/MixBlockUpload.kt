/*
 * Uploads a file for a block and, on success, puts a copy whose urls hold only the returned
 * download URL both into the list and into the editing state.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

internal suspend fun uploadBlockFile(
    isUploading: MutableState<Boolean>,
    uploadError: MutableState<String?>,
    uploadFile: suspend (File) -> String,
    file: File,
    block: MixPostBlock,
    blocks: SnapshotStateList<MixPostBlock>,
    editingBlockState: MutableState<MixPostBlock?>,
) {
    isUploading.value = true
    uploadError.value = null
    runCatching {
        val downloadUrl = uploadFile(file)
        block.copy(urls = listOf(downloadUrl))
    }.onSuccess { updatedBlock ->
        blocks.replaceBlock(block.id) { updatedBlock }
        editingBlockState.value = updatedBlock
    }.onFailure {
        // A throwable without a message leaves uploadError null.
        uploadError.value = it.message
    }
    // Reset after either outcome, because runCatching turns any throw into the failure branch.
    isUploading.value = false
}
