/*
 * Keeps composable slot contents for a room configuration screen as private top-level lambdas,
 * each created once and reused by reference; labels resolve from string resources when composed.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

/**
 * Unlike the tab icons, this arrow has a content description, because this lambda shows it alone
 * with no text beside it.
 */
private val backIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd),
        )
    }

private val subjectTabText: @Composable () -> Unit = { Text(stringResource(R.string.subject_tab)) }
/**
 * A null description marks each tab icon as decorative, leaving the paired text lambda to provide
 * the tab's label.
 */
private val subjectTabIcon: @Composable () -> Unit = { Icon(Icons.Default.EditNote, null) }
private val primaryOwnerTabText: @Composable () -> Unit = { Text(stringResource(R.string.primary_owner_tab)) }
private val primaryOwnerTabIcon: @Composable () -> Unit = { Icon(Icons.Default.AdminPanelSettings, null) }
private val roomProfileTabText: @Composable () -> Unit = { Text(stringResource(R.string.room_profile_tab)) }
private val roomProfileTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Badge, null) }
private val programmingTabText: @Composable () -> Unit = { Text(stringResource(R.string.programming_tab)) }
private val programmingTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Tune, null) }

/**
 * The RowScope receiver lets this fill a Row-based content slot, and the 8 dp spacer separates the
 * icon from the retry label.
 */
private val retryButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.retry_button))
}
