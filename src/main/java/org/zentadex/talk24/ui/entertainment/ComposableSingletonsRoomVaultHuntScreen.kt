/*
 * Holds composable lambdas for the vault hunt screen: the top bar title, the back and retry icons,
 * and a lazy list item showing the contract card. Each value is assigned once with the object, and
 * its text comes from string resources, resolved each time it composes.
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

/**
 * ComposableSingletons — classe interna per i lambda composable.
 */
internal object ComposableSingletonsRoomVaultHuntScreen {
    val topBarTitle: @Composable () -> Unit = {
        val title = stringResource(R.string.entertainment_vault_hunt_title)
        Text(
            text = title,
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd),
        )
    }

    /**
     * The retry button's label is reused as this icon's content description for screen readers.
     */
    val retryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.retry_button),
        )
    }

    /**
     * The LazyItemScope receiver fits the signature of lazy list item content; the card itself
     * takes no arguments from it.
     */
    val contractCardItem: @Composable LazyItemScope.() -> Unit = {
        VaultHuntContractCard()
    }
}
