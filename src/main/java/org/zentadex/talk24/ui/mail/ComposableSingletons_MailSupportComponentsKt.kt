/*
 * Keeps two button bodies for the mail support components as lambdas built once. Each has a
 * RowScope receiver, so it can be passed directly as Material 3 button content.
 */
package org.zentadex.talk24.ui.mail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

/** Button contents used by the mail support components. */
internal object ComposableSingletons_MailSupportComponentsKt {
    val openStoreButton: @Composable RowScope.() -> Unit = @Composable {
        Icon(imageVector = Icons.Default.Storefront, contentDescription = null)
        // Children of a RowScope lambda are laid out side by side in the hosting button's row, so
        // this 10 dp spacer separates the icon from the label.
        Spacer(Modifier.width(10.dp))
        Text(
            text = stringResource(id = R.string.mail_open_store_button),
            fontWeight = FontWeight.Black
        )
    }
    val retryButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(id = R.string.retry_button), fontWeight = FontWeight.Bold)
    }
}
