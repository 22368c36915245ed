/*
 * Holds fixed composable content for the room poll screen: the title, the back icon, the question
 * label, the delete icon, the add-option and publish button rows, and the archive header and
 * empty-archive notice. Each block is a stateless lambda stored once in a singleton object, so
 * every read returns the same instance. The blocks read only string resources and the current
 * Material theme, so each call shows the active locale's text and theme colors.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

internal object `ComposableSingletons$RoomPollScreenKt` {
    internal val `lambda$620723342`: @Composable () -> Unit = {
        Text(stringResource(R.string.room_poll_title))
    }

    /**
     * The null contentDescription gives screen readers no label from the icon itself.
     */
    internal val `lambda$37657197`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null
        )
    }

    internal val `lambda$1615364944`: @Composable () -> Unit = {
        Text(stringResource(R.string.room_poll_question))
    }

    /**
     * Also unlabeled for accessibility, like the back arrow.
     */
    internal val `lambda$_151685603`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = null
        )
    }

    /**
     * The RowScope receiver means it can only be invoked inside a Row-based slot; the 6 dp spacer
     * separates the add icon from its label.
     */
    internal val `lambda$_770091981`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)

        Spacer(Modifier.width(6.dp))

        Text(stringResource(R.string.room_poll_add_option))
    }

    internal val `lambda$756311462`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.room_poll_publish))
    }

    /**
     * The LazyItemScope receiver restricts it to lazy list items; the bold titleMedium style marks
     * it as a section heading.
     */
    internal val `lambda$_305589069`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.room_poll_archive),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * onSurfaceVariant gives the empty-archive message a muted tone.
     */
    internal val `lambda$728814150`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.room_poll_archive_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
