/*
 * Supplies six composable slot lambdas as singleton vals, each created once and shared. Four are
 * white-tinted icons for open, about, minimize and stop. The last two are a guess hint text and a
 * send icon, left unstyled so they take the color and text style of the slot they are placed in.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

object `ComposableSingletons$RoomDrawGuessFloatingPanelKt` {

    /**
     * White is fixed rather than read from the theme, so these four icons look the same in light
     * and dark themes.
     */
    internal val `lambda$-692662751`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.OpenInFull,
            contentDescription = stringResource(R.string.room_entertainment_open_activity),
            tint = Color.White,
        )
    }

    internal val `lambda$337887050`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = stringResource(R.string.about_title),
            tint = Color.White,
        )
    }

    internal val `lambda$-739214103`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = stringResource(R.string.room_game_minimize),
            tint = Color.White,
        )
    }

    internal val `lambda$-422069338`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.room_game_stop),
            tint = Color.White,
        )
    }

    /**
     * With no style or color given, Text uses the LocalTextStyle and LocalContentColor of the
     * calling slot.
     */
    internal val `lambda$1591272882`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.draw_guess_guess_hint),
        )
    }

    /**
     * With no tint, Icon falls back to LocalContentColor, and the send arrow mirrors in
     * right-to-left layouts.
     */
    internal val `lambda$1571603222`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = stringResource(R.string.draw_guess_submit_guess),
        )
    }
}
