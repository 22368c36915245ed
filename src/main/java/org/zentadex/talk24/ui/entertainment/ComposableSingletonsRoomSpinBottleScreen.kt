/*
 * Holds the spin-bottle room screen's title, back icon, refresh icon and contract-card list item
 * as composable lambdas. Each lambda is created once with the object and shared by every caller.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R

/** Shared composable lambdas used by the spin-bottle room screen. */
object ComposableSingletonsRoomSpinBottleScreen {
    /**
     * The text is read through stringResource while composing, so it follows the current locale.
     */
    internal val titleContent: @Composable () -> Unit = {
        Text(text = stringResource(R.string.entertainment_spin_bottle_title))
    }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd),
        )
    }

    /**
     * The retry button string doubles as this icon's accessibility description.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.retry_button),
        )
    }

    /**
     * The LazyItemScope receiver means this can only be used as the content of a lazy-list item.
     */
    internal val contractCardItem: @Composable LazyItemScope.() -> Unit = {
        SpinBottleContractCard()
    }
}
