/*
 * Holds the draw-guess screen's title text, back and retry icons, and contract-card list item as
 * top-level composable lambdas, each created once when the file is initialised, so every use
 * shares one instance instead of building a new lambda on each recomposition.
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

val drawGuessTitleLambda = @Composable {
    Text(stringResource(R.string.entertainment_draw_guess_title))
}

val drawGuessBackIconLambda = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
}

val drawGuessRetryIconLambda = @Composable {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.retry_button))
}

/**
 * The LazyItemScope receiver means this lambda can only run as the content of a lazy-list item.
 */
val drawGuessContractCardLambda: @Composable LazyItemScope.() -> Unit = {
    DrawGuessContractCard()
}
