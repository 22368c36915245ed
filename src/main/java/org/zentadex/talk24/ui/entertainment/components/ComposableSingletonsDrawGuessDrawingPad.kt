/*
 * Holds four icon lambdas as singleton vals, each built once and reused: undo, clear, thinner and
 * thicker. Their descriptions come from the draw_guess_canvas strings, looked up with
 * stringResource each time the lambda composes, so they follow the current locale.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

object `ComposableSingletons$DrawGuessDrawingPadKt` {

    /**
     * The AutoMirrored undo arrow flips in right-to-left layouts, while the other three icons here
     * do not.
     */
    internal val `lambda$-1544341830`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Undo,
            contentDescription = stringResource(R.string.draw_guess_canvas_undo),
        )
    }

    internal val `lambda$-1652462031`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CleaningServices,
            contentDescription = stringResource(R.string.draw_guess_canvas_clear),
        )
    }

    /**
     * A plain minus glyph stands for thinner, and its description is what screen readers announce.
     */
    internal val `lambda$980685050`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = stringResource(R.string.draw_guess_canvas_thinner),
        )
    }

    internal val `lambda$872564849`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Brush,
            contentDescription = stringResource(R.string.draw_guess_canvas_thicker),
        )
    }
}
