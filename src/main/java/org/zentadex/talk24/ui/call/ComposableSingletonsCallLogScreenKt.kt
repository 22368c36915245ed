/*
 * Keeps the call log screen's fixed composable content as lambdas in internal vals of a singleton
 * object. Each one is built once when the object is initialised, and the same instance is reused
 * across recompositions. Every label and icon description is read through stringResource, so it
 * follows the current locale at composition.
 */
package org.zentadex.talk24.ui.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * Composable lambdas shared by the call log screen.
 */
@Suppress("UnusedReceiverParameter", "ktlint:standard:backing-property-naming")
object ComposableSingletonsCallLogScreenKt {
    /**
     * FontWeight.Black is heavier than the Bold used by the clear title lambda further down.
     */
    internal val `lambda$-334511337`: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.call_log_title),
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * A null contentDescription leaves this arrow with no accessibility label of its own.
     */
    internal val `lambda$14433142`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    /**
     * Uses the same DeleteOutline glyph as the last lambda in the object, but with the clear-log
     * description, so screen readers can tell the two actions apart.
     */
    internal val `lambda$-2066345718`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = stringResource(R.string.call_log_clear),
        )
    }

    internal val `lambda$779518126`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.AddIcCall,
            contentDescription = stringResource(R.string.call_log_new_call),
        )
    }

    /**
     * onPrimaryContainer is the Material 3 colour role for content drawn on a primaryContainer
     * surface.
     */
    internal val `lambda$828932052`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.padding(10.dp),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }

    /**
     * The 20dp size overrides the Icon default of 24dp.
     */
    internal val `lambda$1400808042`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.Call,
            contentDescription = stringResource(R.string.voice_call_start),
            modifier = Modifier.size(20.dp),
        )
    }

    /**
     * Content of a TextButton.
     */
    internal val `lambda$63483530`: @Composable RowScope.() -> Unit = @Composable {
        // The theme's error colour sets this label apart from the plain cancel label below.
        Text(
            stringResource(R.string.call_log_clear),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Content of a TextButton.
     */
    internal val `lambda$1510064396`: @Composable RowScope.() -> Unit = @Composable {
        // Its RowScope receiver goes unused, which the UnusedReceiverParameter suppression on the
        // object allows.
        Text(stringResource(R.string.cancel_button))
    }

    internal val `lambda$1540586449`: @Composable () -> Unit = @Composable {
        Text(
            stringResource(R.string.call_log_clear),
            fontWeight = FontWeight.Bold,
        )
    }

    internal val `lambda$-2031090414`: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.call_log_clear_confirm))
    }

    /**
     * The onSurfaceVariant role gives this per-entry delete icon a muted tint.
     */
    internal val `lambda$-517002807`: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Default.DeleteOutline,
            contentDescription = stringResource(R.string.call_log_delete_entry),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
