/*
 * Holds fixed composable lambdas for an image preview screen's slots: an empty placeholder and
 * white back, download and share icons. Each is a top-level val, so it is built once and the same
 * lambda is reused.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

internal val imagePreviewPlaceholder: @Composable () -> Unit =
    @Composable {
        // Intentionally empty placeholder content
    }


internal val imagePreviewBackIcon: @Composable () -> Unit =
    @Composable {
        // The tint is fixed to white rather than taken from the theme's content color.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd),
            tint  = Color.White
        )
    }


internal val imagePreviewDownloadIcon: @Composable () -> Unit =
    @Composable {
        Icon(
            imageVector = Icons.Default.Download,
            contentDescription = stringResource(R.string.download_image_cd),
            tint = Color.White
        )
    }


internal val imagePreviewShareIcon: @Composable () -> Unit =
    @Composable {
        // A null contentDescription marks this icon as decorative, so accessibility services don't
        // announce it, unlike the back and download icons.
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            tint = Color.White
        )
    }
