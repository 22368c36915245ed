/*
 * Supplies the entertainment hub's title and its back and retry icons as top-level composable
 * lambdas, built once and reused as slot content.
 */
package org.zentadex.talk24.ui.entertainment

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.zentadex.talk24.R

val entertainmentHubTitleLambda = @Composable {
    Text(stringResource(R.string.entertainment_hub_title))
}

/**
 * Both icon labels are read through stringResource when composed, so they follow the current
 * locale.
 */
val entertainmentHubBackIconLambda = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back_cd))
}

val entertainmentHubRetryIconLambda = @Composable {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.retry_button))
}
