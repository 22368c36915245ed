/*
 * Keeps fixed composable lambdas for lazy-list items and one column body. Each is created once,
 * when the object is first used, so every caller passes the same instance. The item lambdas run in
 * LazyItemScope, while noPostsContent runs in ColumnScope. None takes parameters, so what they
 * draw depends only on string resources and the current theme.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zentadex.talk24.R

object MixChannelsContentSingletons {
    /**
     * The body is the same as loadingBlockItem; both only call LoadingBlock.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBlock()
    }

    /**
     * The three info cards differ only in their string resource title. Each reads surfaceVariant
     * from the theme during composition, so the card color follows theme changes.
     */
    val unavailableItem: @Composable LazyItemScope.() -> Unit = {
        MixInfoCard(
            title = stringResource(R.string.mix_channels_unavailable_title),
            color = MaterialTheme.colorScheme.surfaceVariant
        )
    }

    val emptyLanguageItem: @Composable LazyItemScope.() -> Unit = {
        MixInfoCard(
            title = stringResource(R.string.mix_channels_empty_language_title),
            color = MaterialTheme.colorScheme.surfaceVariant
        )
    }

    val emptyFavoritesItem: @Composable LazyItemScope.() -> Unit = {
        MixInfoCard(
            title = stringResource(R.string.mix_channels_empty_favorites_title),
            color = MaterialTheme.colorScheme.surfaceVariant
        )
    }

    /**
     * Adds a fixed 10 dp vertical gap and sets no width.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(10.dp))
    }

    val loadingBlockItem: @Composable LazyItemScope.() -> Unit = {
        LoadingBlock()
    }

    /**
     * Emits a single MixPostPlaceholder in its item slot.
     */
    val postPlaceholderItem: @Composable LazyItemScope.() -> Unit = {
        MixPostPlaceholder()
    }

    /**
     * Although it has a ColumnScope receiver, it wraps its content in its own full-width Column
     * padded by 20 dp, centering children horizontally with 8 dp between them.
     */
    val noPostsContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With contentDescription null, accessibility services skip the icon and read only the
            // text below it.
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = stringResource(R.string.mix_channels_no_posts),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
