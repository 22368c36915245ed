/*
 * Holds one lambda, kept as a singleton val and built once, that draws a single-line hint row: a
 * small tap icon followed by a bold white label from ludo_wheel_tap_glowing_pawn.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

object `ComposableSingletons$RoomLudoFloatingPanelKt` {

    /**
     * Padding of 9 dp at the sides and 5 dp at top and bottom frames the row. spacedBy puts 5 dp
     * only between the icon and the text, and both are centered vertically.
     */
    internal val `lambda$-1381213603`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 9.dp,
                vertical = 5.dp,
            ),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a fixed 15 dp size and a constant color literal instead of a theme
            // color; its null description keeps it out of accessibility output.
            Icon(
                imageVector = Icons.Filled.TouchApp,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = Color(0xFFFFD166),
            )
            // maxLines 1 with Ellipsis cuts a long translation to one line ending in an ellipsis
            // instead of wrapping.
            Text(
                text = stringResource(R.string.ludo_wheel_tap_glowing_pawn),
                color = Color.White,
                fontWeight = FontWeight.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
