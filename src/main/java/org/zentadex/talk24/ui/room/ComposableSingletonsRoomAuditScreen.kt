/*
 * Holds four fixed composable slots for the room audit screen: a title, a back-arrow icon, a retry
 * icon and a search-field label. Each reads its text from string resources when composed, and as
 * object vals every caller shares one lambda instance.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

// Shared composable lambdas used by the room audit screen.
internal object ComposableSingletonsRoomAuditScreen {

    internal val auditLogTitleLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.room_audit_log_title))
    }

    /**
     * The string resource becomes the icon's content description for screen readers, and the
     * auto-mirrored arrow flips in right-to-left layouts.
     */
    internal val backIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.back_cd)
        )
    }

    internal val retryIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Default.Refresh,
            stringResource(R.string.retry_button)
        )
    }

    internal val searchLabelLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.room_audit_search_label))
    }
}
