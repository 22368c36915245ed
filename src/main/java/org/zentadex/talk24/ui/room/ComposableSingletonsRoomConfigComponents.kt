/*
 * Holds shared composable slots for room configuration controls: button contents, a field label, a
 * hint, a fixed email text and an icon. Each button lambda lays out an icon, an 8 dp spacer and a
 * localized label. saveButtonLambda and primaryOwnerSaveButtonLambda draw identical content.
 */
package org.zentadex.talk24.ui.room

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

// Shared composable lambdas used by the room configuration components.
internal object ComposableSingletonsRoomConfigComponents {

    /**
     * The RowScope receiver lets this fill a button's row content. The icon's null content
     * description leaves the text beside it to name the action.
     */
    internal val saveButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.save_button))
    }

    internal val primaryOwnerJidLabelLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.primary_owner_jid_label))
    }

    /**
     * Shows a literal instead of a string resource, so it does not change with locale.
     */
    internal val adminEmailLambda: @Composable () -> Unit = {
        Text("admin@example.com")
    }

    /**
     * With a null content description, accessibility services skip this icon.
     */
    internal val manageAccountsIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.ManageAccounts, null)
    }

    internal val clearButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DeleteOutline, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.clear_button))
    }

    internal val primaryOwnerSaveButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.save_button))
    }

    internal val subjectEditorHintLambda: @Composable () -> Unit = {
        Text(stringResource(R.string.subject_editor_hint))
    }

    internal val updateSubjectButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Save, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.update_subject_button))
    }
}
