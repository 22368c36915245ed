/*
 * Holds two composable slot lambdas, each created once when the object initializes and then shared
 * by every caller: a 20 dp refresh icon and a label showing the unblock-user string.
 */
package org.zentadex.talk24.ui.settings.sections

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsPrivacySection {
    @JvmField
    val `lambda$1911088257` =
        @Composable {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
        }

    /**
     * The RowScope receiver lets this lambda fill a Row-based content slot, and the text takes
     * MaterialTheme.colorScheme.error, so its color follows the active theme.
     */
    @JvmField
    val `lambda$366995087`: @Composable RowScope.() -> Unit =
        {
            Text(
                text = stringResource(R.string.unblock_user_button),
                color = MaterialTheme.colorScheme.error,
            )
        }
}
