/*
 * Holds fixed composable lambdas for the room poll creator and results screens: app bar titles,
 * back and delete icons, button contents, and the archive list's header and empty-state rows. Each
 * is an object property, so it is built once and the same instance is handed over on every
 * recomposition. Text is read through stringResource when composed, so it follows the current
 * configuration.
 */
package org.zentadex.talk24.ui.entertainment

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

/** Shared composable lambdas used by the room poll screens. */
internal object RoomPollScreenSingletons {

    // ── Creator screen ────────────────────────────────────────────────────────

    val roomPollTitle: @Composable () -> Unit = { Text(stringResource(R.string.room_poll_title)) }

    /**
     * A null contentDescription makes the icon decorative for accessibility, so any spoken label
     * must come from the enclosing control.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    val questionText: @Composable () -> Unit = {
        Text(stringResource(R.string.room_poll_question))
    }

    val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = null)
    }

    /**
     * The RowScope receiver fits a Button content slot, which lays out the icon, a 6 dp gap and
     * the label in one row.
     */
    val addOptionButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.room_poll_add_option))
    }

    /**
     * Shares the RowScope shape of addOptionButtonContent so it can fill a button's content slot.
     */
    val publishButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.room_poll_publish))
    }

    /**
     * The LazyItemScope receiver fits LazyListScope.item, so this renders as one list row.
     */
    val archiveHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.room_poll_archive),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    /**
     * onSurfaceVariant gives the empty-archive note lower emphasis than the header above it.
     */
    val archiveEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.room_poll_archive_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // ── Results screen ────────────────────────────────────────────────────────

    val resultsTitle: @Composable () -> Unit = { Text(stringResource(R.string.room_poll_results_title)) }

    /**
     * Draws the same as backIcon but is a separate value.
     */
    val resultsBackIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }

    /**
     * Uses the same string and styling as archiveHeader.
     */
    val resultsArchiveHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.room_poll_archive),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }

    val resultsArchiveEmptyText: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.room_poll_archive_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
