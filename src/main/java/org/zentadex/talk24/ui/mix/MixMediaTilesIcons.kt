/*
 * Provides the icons that mark media tiles as music, attachment, movie or PDF, all with a null
 * content description. Three use hard-coded ARGB colours, while the attachment icon takes the
 * theme's primary colour and so changes with the colour scheme.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun MixMusicTileIcon() {
    Icon(Icons.Default.MusicNote, contentDescription = null, tint = Color(0xFF2196F3))
}

@Composable
fun MixAttachTileIcon() {
    // Reading MaterialTheme.colorScheme outside any MaterialTheme yields the default scheme, not
    // the app's.
    Icon(Icons.Default.AttachFile, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
}

@Composable
fun MixMovieTileIcon() {
    Icon(Icons.Default.Movie, contentDescription = null, tint = Color(0xFFFF9800))
}

@Composable
fun MixPdfTileIcon() {
    Icon(
        Icons.Default.PictureAsPdf,
        contentDescription = null,
        tint = Color(0xFFE91E63),
    )
}
