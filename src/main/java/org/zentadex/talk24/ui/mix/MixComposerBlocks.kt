package org.zentadex.talk24.ui.mix

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Replaces the block with this id by transform(block); the list is unchanged when no block has it. */
fun SnapshotStateList<MixPostBlock>.replaceBlock(id: String, transform: (MixPostBlock) -> MixPostBlock) {
    val index = indexOfFirst { it.id == id }
    if (index >= 0) this[index] = transform(this[index])
}

/**
 * Copies a picked file into the cache as prefix-XXXX.ext (the extension from its MIME type), for
 * upload. Throws when the file cannot be read.
 */
suspend fun copyMixUriToCacheFile(context: Context, uri: Uri, prefix: String): File = withContext(Dispatchers.IO) {
    val resolver = context.contentResolver
    val extension = resolver.getType(uri)
        ?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
        ?: uri.lastPathSegment?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() && it.length <= 5 }
        ?: "bin"
    val target = File.createTempFile("$prefix-", ".$extension", context.cacheDir)
    val input = resolver.openInputStream(uri) ?: error("Cannot read $uri")
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    target
}

/** One block of the post being written: its kind and a line of its content, with move, edit and remove buttons. */
@Composable
fun BlockItemCompact(
    block: MixPostBlock,
    onEdit: (MixPostBlock) -> Unit,
    onRemove: (MixPostBlock) -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(blockTypeTitle(block.type), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                val summary = block.text.ifBlank { block.caption }.ifBlank { block.urls.joinToString { it.substringAfterLast('/') } }
                if (summary.isNotBlank()) {
                    Text(summary, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = onMoveUp) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null) }
            IconButton(onClick = onMoveDown) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null) }
            IconButton(onClick = { onEdit(block) }) { Icon(Icons.Filled.Edit, contentDescription = null) }
            IconButton(onClick = { onRemove(block) }) { Icon(Icons.Filled.Delete, contentDescription = null) }
        }
    }
}
