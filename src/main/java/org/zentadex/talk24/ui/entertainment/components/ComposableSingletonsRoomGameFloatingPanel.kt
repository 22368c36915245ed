/*
 * Holds five slot lambdas as singleton vals, each built once and reused: four white-tinted icons
 * for open, about, minimize and stop, plus a white live-title label. Unlike the open icon in the
 * other panels, this one's description comes from room_game_open_manage.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

object `ComposableSingletons$RoomGameFloatingPanelKt` {

    internal val `lambda$-91545486`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.OpenInFull,
            contentDescription = stringResource(R.string.room_game_open_manage),
            tint = Color.White,
        )
    }

    internal val `lambda$-1105339607`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = stringResource(R.string.about_title),
            tint = Color.White,
        )
    }

    internal val `lambda$-1435787094`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = stringResource(R.string.room_game_minimize),
            tint = Color.White,
        )
    }

    /**
     * The Close cross is labelled with room_game_stop, so screen readers announce stop rather than
     * close.
     */
    internal val `lambda$-56881331`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.room_game_stop),
            tint = Color.White,
        )
    }

    /**
     * The padding sits on the Text's own modifier, so 10 dp at the sides and 8 dp at top and
     * bottom travel with the label wherever the slot places it. White overrides the slot's content
     * color, and bodySmall is read from MaterialTheme at composition, so the size follows the
     * active theme.
     */
    internal val `lambda$-2013860825`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.room_game_live_title),
            modifier = Modifier.padding(
                horizontal = 10.dp,
                vertical = 8.dp,
            ),
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
