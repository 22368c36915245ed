/*
 * Holds two reusable composable lambdas for the prestige page: a title in black font weight and a
 * back-arrow icon. Both read their text from string resources, so they follow the device locale.
 */
package org.zentadex.talk24.ui.level

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import org.zentadex.talk24.R

internal object ComposableSingletonsPrestigeLevelScreen {
    internal val titleText: @Composable () -> Unit = {
        Text(
            stringResource(R.string.prestige_page_title),
            fontWeight = FontWeight.Black
        )
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its content description is read
     * aloud by accessibility services.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            stringResource(R.string.back_cd)
        )
    }
}
