/*
 * Keeps profile-screen UI pieces as composable lambdas in the fields of one object, so each lambda
 * is created once and the same instance is reused wherever it is passed. Two fields build on
 * others: `lambda$_1199242005` puts titleText into a TopAppBar, and `lambda$1383376969` wraps
 * emptyCardContent in a card for a lazy list item. The rest supply a records-title text and a
 * back-arrow icon, and all visible text comes from string resources.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import org.zentadex.talk24.R

internal object ComposableSingletonsMyProfileScreenKt {

    // Title text of the profile top bar
    internal val titleText: @Composable () -> Unit = {
        Text(stringResource(R.string.my_profile_title))
    }

    /**
     * TopAppBar is marked experimental in Material 3, so this opt-in is required to call it.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    internal val `lambda$_1199242005`: @Composable () -> Unit = {
        TopAppBar(title = titleText)
    }

    internal val `lambda$974253961`: @Composable () -> Unit = {
        Text(stringResource(R.string.important_records_title))
    }

    /**
     * The content description comes from a string resource, so accessibility services announce a
     * localized label for the arrow.
     */
    internal val `lambda$_79916022`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back_cd))
    }

    // Content of the card shown when the list is empty
    internal val emptyCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            stringResource(R.string.bag_empty_body),
            modifier = Modifier.padding(18.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * The 18 dp padding is on the text inside, not on the card, so the card spans the item's full
     * width.
     */
    internal val `lambda$1383376969`: @Composable LazyItemScope.() -> Unit = {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            content = emptyCardContent
        )
    }
}
