/*
 * Holds three composable lambdas, each drawing one localized string resource as Text, kept as
 * single shared instances inside an object.
 */
package org.zentadex.talk24

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

object ComposableSingletons_MainActivityKt {

    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so these can be
     * passed directly as button content.
     */
    internal val dismissButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.dismiss_button))
    }

    internal val releaseUpdateLaterLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.release_update_later))
    }

    internal val releaseUpdateOpenLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.release_update_open))
    }
}
