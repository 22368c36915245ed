/*
 * Holds shared composable lambdas for the stage management tab. They cover padded
 * purchase-required text, title and phrase labels, a sound-wave icon, an 18 dp chair icon and a
 * save row. Every icon here passes a null description, so it is treated as decorative.
 */
package org.zentadex.talk24.ui.audio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

internal object ComposableSingletonsAudioStageManageTab {
    /**
     * The padding and bodyMedium style are read from the current MaterialTheme during composition,
     * so the text follows theme changes.
     */
    val lambdaMinus4650618: @Composable () -> Unit = {
        Text(stringResource(R.string.audio_stage_purchase_required), Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
    }

    val lambdaMinus163989910: @Composable () -> Unit = {
        Text(stringResource(R.string.audio_stage_session_title))
    }

    val lambdaMinus699903960: @Composable () -> Unit = {
        Icon(Icons.Default.GraphicEq, null)
    }

    val lambdaMinus1411898015: @Composable () -> Unit = {
        Text(stringResource(R.string.audio_stage_session_phrase))
    }

    val lambda1316964355: @Composable () -> Unit = {
        Icon(
            Icons.Default.Chair, null,
            Modifier.size(18.dp),
        )
    }

    /**
     * This save row uses an 8 dp gap between icon and label, wider than the 6 dp gap in the
     * management rows.
     */
    val lambda1182351652: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.save_button))
    }
}
