/*
 * Holds the fixed parts of the admin roles UI as composable lambdas that callers pass into the
 * slot parameters of lists, buttons, icons and dialogs. Each lambda reads only string resources
 * and MaterialTheme values, so it takes no arguments and its output changes only with the locale
 * or the theme. The receiver type decides where each lambda can go: LazyItemScope ones are
 * lazy-list item content, RowScope ones are button content, and plain ones fill icon, title and
 * label slots. Because they are object properties, each lambda is built once when the object is
 * initialized, and the same instance is returned on every read.
 */
package org.zentadex.talk24.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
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
 * The add-role content sizes its icon to 18 dp and gives it a null content description because the
 * text beside it already names the action. The retry and remove icons carry localized descriptions
 * because they show no text of their own. The description item puts an 8 dp spacer between its two
 * texts.
 */
internal object `ComposableSingletons$AdminRolesPanelKt` {
    // Roles description and owner-only note
    val rolesDescriptionItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.platform_roles_desc),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.platform_roles_owner_only),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
        )
    }

    // Retry icon
    val retryIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = stringResource(R.string.retry_button))
    }

    // Add-role button content
    val addRoleButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = stringResource(R.string.platform_roles_add))
    }

    // Empty list text
    val noRolesItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.platform_roles_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // Remove icon
    val removeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Delete, contentDescription = stringResource(R.string.remove_button))
    }

    // Role editor dialog title
    val editorTitleText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.platform_role_editor_title))
    }

    // JID field label
    val jidLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.field_label_jid))
    }

    // Role field label
    val roleLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.field_label_role))
    }

    // Save button text
    val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.save_button))
    }

    // Cancel button text
    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel_button))
    }
}
