/*
 * Keeps two icon lambdas for a video player in a singleton object so the same instances are
 * reused; both tint white and carry a localized content description from string resources.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

/**
 * Cache for lambdas used in [MixVideoPlayer].
 */
internal object ComposableSingletonsMixVideoPlayer {
    val fullscreenIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Fullscreen,
            contentDescription = stringResource(R.string.mix_media_fullscreen),
            tint = Color.White
        )
    }

    /**
     * The auto-mirrored arrow flips horizontally in right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd),
            tint = Color.White
        )
    }
}
