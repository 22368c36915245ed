/*
 * Holds composable lambdas for the trivia rush screen: the top bar title, the back and retry
 * icons, and a lazy list item that draws the contract card. Each value is assigned once when the
 * object loads, and its strings are read from resources only during composition, so the current
 * configuration applies.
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
internal object ComposableSingletonsRoomTriviaRushScreen {
    val topBarTitle: @Composable () -> Unit = {
        val title = stringResource(R.string.entertainment_trivia_rush_title)
        Text(
            text = title,
        )
    }

    /**
     * The back label is the icon's content description, so accessibility services announce it.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_cd),
        )
    }

    val retryIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = stringResource(R.string.retry_button),
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as item content, though the body
     * does not use the scope.
     */
    val contractCardItem: @Composable LazyItemScope.() -> Unit = {
        TriviaRushContractCard()
    }
}
