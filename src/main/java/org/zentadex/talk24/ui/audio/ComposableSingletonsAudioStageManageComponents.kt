/*
 * Holds shared composable lambdas for stage management controls. Three RowScope lambdas each lay
 * out an icon, a 6 dp spacer and a localized label. A fourth, plain lambda draws an 18 dp
 * add-person icon. Each value is built once with the object and reused.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

internal object ComposableSingletonsAudioStageManageComponents {
    /**
     * The RowScope receiver means this can only be supplied to a row-scoped content slot, such as
     * a button's content. The icon has no description because the text beside it already names the
     * action.
     */
    val lambda936205554: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PersonAddAlt1, null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.audio_stage_approve))
    }

    val lambda792059739: @Composable RowScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.Backspace, null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.audio_stage_clear_seat))
    }

    val lambdaMinus1931672774: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Mic, null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.audio_stage_request))
    }

    /**
     * Unlike the row lambdas above, this one needs no RowScope, so it fits plain icon slots.
     */
    val lambdaMinus288001615: @Composable () -> Unit = {
        Icon(
            Icons.Default.PersonAddAlt1, null,
            Modifier.size(18.dp),
        )
    }
}
