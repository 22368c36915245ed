/*
 * Holds four white-tinted icon lambdas as singleton vals, created once and shared: open, about,
 * minimize and stop. They use the same icons and string resources as the first four lambdas in the
 * draw-guess panel object above.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

object `ComposableSingletons$RoomEntertainmentFloatingPanelKt` {

    /**
     * The description comes from room_entertainment_open_activity, resolved by stringResource each
     * time the icon composes.
     */
    internal val `lambda$-661798934`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.OpenInFull,
            contentDescription = stringResource(R.string.room_entertainment_open_activity),
            tint = Color.White,
        )
    }

    /**
     * The Info icon is described with the generic about_title string.
     */
    internal val `lambda$505441825`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = stringResource(R.string.about_title),
            tint = Color.White,
        )
    }

    /**
     * The minus glyph stands for minimize and the Close cross for stop; only the descriptions name
     * these actions.
     */
    internal val `lambda$-1989731294`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = stringResource(R.string.room_game_minimize),
            tint = Color.White,
        )
    }

    internal val `lambda$738612293`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.room_game_stop),
            tint = Color.White,
        )
    }
}
