/*
 * Holds fixed composable lambdas for a room audit log screen: a title, a back icon, a retry icon
 * and a search label. Each resolves its text from string resources when composed. No icon sets a
 * tint, so the icons take the surrounding content color.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import org.zentadex.talk24.R

internal val roomAuditTitleText: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.room_audit_log_title))
    }


internal val roomAuditBackIcon: @Composable () -> Unit =
    @Composable {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
    }


internal val roomAuditRetryIcon: @Composable () -> Unit =
    @Composable {
        // The retry button's string also serves as this icon's accessibility description.
        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.retry_button))
    }


internal val roomAuditSearchLabelText: @Composable () -> Unit =
    @Composable {
        Text(stringResource(R.string.room_audit_search_label))
    }
