/*
 * Holds the room configuration screen's fixed UI pieces as top-level composable lambdas: a back
 * icon, a text and an icon for each of three tabs, the contents of the retry, clear, save and
 * update-subject buttons, and the label, placeholder and icon for a primary-owner JID field. Each
 * lambda takes no arguments and shows only a string resource, a literal or a fixed icon. Callers
 * pass them into slot parameters of other composables.
 */
package org.zentadex.talk24.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

/**
 * This is the only icon here with a content description; every other icon passes null, so
 * accessibility services skip those icons.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back_cd)
    )
}

internal val subjectTabText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.subject_tab))
}

/**
 * The tab icons have no description, since the tab text beside them already names each tab.
 */
internal val subjectTabIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.EditNote,
        contentDescription = null
    )
}

internal val primaryOwnerTabText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.primary_owner_tab))
}

internal val primaryOwnerTabIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.AdminPanelSettings,
        contentDescription = null
    )
}

internal val programmingTabText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.programming_tab))
}

internal val programmingTabIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Tune,
        contentDescription = null
    )
}

/**
 * Typed as a RowScope extension so it fits the content slot of Material 3 buttons, where the icon,
 * spacer and text are laid out left to right.
 */
internal val retryButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null
    )
    // Puts an 8 dp gap between the icon and the label; all four button contents use the same gap.
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.retry_button))
}

internal val primaryOwnerJidLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.primary_owner_jid_label))
}

/**
 * This placeholder is a literal rather than a string resource, so it stays the same in every
 * locale.
 */
internal val primaryOwnerJidPlaceholder: @Composable () -> Unit = {
    Text(text = "admin@example.com")
}

internal val primaryOwnerJidIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.ManageAccounts,
        contentDescription = null
    )
}

internal val clearButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.DeleteOutline,
        contentDescription = null
    )
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.clear_button))
}

internal val saveButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Save,
        contentDescription = null
    )
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.save_button))
}

internal val subjectEditorHint: @Composable () -> Unit = {
    Text(text = stringResource(R.string.subject_editor_hint))
}

/**
 * Uses the same Save icon as saveButtonContent but a different label.
 */
internal val updateSubjectButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    Icon(
        imageVector = Icons.Default.Save,
        contentDescription = null
    )
    Spacer(Modifier.width(8.dp))
    Text(text = stringResource(R.string.update_subject_button))
}
