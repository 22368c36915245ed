/*
 * Stateless building blocks for an embedded player's controls and loading state: two small white
 * icons, a full-size black overlay with a centered spinner, and a label in the theme's primary
 * color. None of them holds state, so they can be composed in any order.
 */
package org.zentadex.talk24.ui.chat.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

@Composable
internal fun openInNewIcon() {
    // A null contentDescription makes accessibility services treat the icon as decorative.
    Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(16.dp), tint = Color.White)
}

@Composable
internal fun closeIcon() {
    Icon(Icons.Default.Close, contentDescription = null, Modifier.size(16.dp), tint = Color.White)
}

/**
 * The AnimatedVisibilityScope receiver means this can only be called inside an AnimatedVisibility
 * content block, although the body never uses the scope.
 */
@Composable
internal fun AnimatedVisibilityScope.loadingOverlay() {
    // fillMaxSize with an opaque black background hides everything beneath it in the parent while
    // the overlay is shown.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(32.dp),
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * The RowScope receiver means this can only be placed directly inside a Row.
 */
@Composable
internal fun RowScope.openExternalText() {
    Text(
        text = stringResource(R.string.youtube_open_external),
        color = MaterialTheme.colorScheme.primary,
    )
}
