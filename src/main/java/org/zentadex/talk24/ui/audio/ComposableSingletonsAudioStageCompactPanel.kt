/*
 * Holds one shared composable lambda that draws a close icon, labeled for accessibility from
 * close_cd and tinted white at 0.86 alpha.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R

internal object ComposableSingletonsAudioStageCompactPanel {
    val lambdaMinus1179142117: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            stringResource(R.string.close_cd),
            tint = Color.White.copy(alpha = 0.86f),
        )
    }
}
