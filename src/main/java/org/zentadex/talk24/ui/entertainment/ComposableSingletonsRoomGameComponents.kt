/*
 * Holds the stop and refresh button bodies as single shared lambda instances, and each one lays
 * out an 18dp icon, a 6dp gap and a text label in the caller's row.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * The icon has no content description because the text beside it already names the action for
 * accessibility services.
 */
val stopButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.StopCircle, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.room_game_stop))
}

/**
 * Only the icon and the label differ from the stop content.
 */
val refreshButtonContentLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(stringResource(R.string.room_game_refresh))
}
