/*
 * Keeps two composable content lambdas as singleton vals, each built once and shared by every
 * caller: an up-arrow icon and a localized results label.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

object `ComposableSingletons$ActiveRoomPollCardKt` {

    /**
     * A null description makes accessibility services skip the arrow.
     */
    internal val hideIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.KeyboardArrowUp,
            contentDescription = null,
        )
    }

    /**
     * The RowScope receiver lets this lambda fill row-based slots, such as button content.
     */
    internal val resultsButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.room_poll_results),
        )
    }
}
