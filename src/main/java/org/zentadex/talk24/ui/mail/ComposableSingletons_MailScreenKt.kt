/*
 * Holds the mail screen's fixed icons and labels as composable lambdas in one object. Each lambda
 * is created once, so the same instance can be passed to a slot parameter on every recomposition.
 * Colours come from MaterialTheme and text from string resources, both read each time a lambda
 * composes, so they follow the current theme and locale.
 */
package org.zentadex.talk24.ui.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import org.zentadex.talk24.R

internal object ComposableSingletons_MailScreenKt {
    /**
     * A null contentDescription makes accessibility services treat the icon as decorative, so any
     * spoken label has to come from the element that hosts it.
     */
    val arrowBackIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
    /**
     * The tint is looked up in the theme on each composition, so the icon follows whichever error
     * colour the active scheme defines.
     */
    val deleteSweepIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.DeleteSweep,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error
        )
    }
    val menuIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Menu, contentDescription = null)
    }
    val refreshIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
    val editIcon: @Composable () -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Edit, contentDescription = null)
    }
    val composeButtonText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.mail_compose_button),
            fontWeight = FontWeight.Bold
        )
    }
    val deleteThreadButtonText: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.delete_thread_button),
            fontWeight = FontWeight.Bold
        )
    }
    val deleteConfirmText: @Composable () -> Unit = @Composable {
        Text(text = stringResource(id = R.string.mail_delete_confirm))
    }
    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, unlike the plain
     * lambdas above. Its label uses the same theme error colour as deleteSweepIcon.
     */
    val removeButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = stringResource(id = R.string.remove_button),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold
        )
    }
    val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.cancel_button))
    }
}
