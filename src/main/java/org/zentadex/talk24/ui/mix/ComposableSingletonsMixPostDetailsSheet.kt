/*
 * Holds the fixed pieces of a post details sheet as composable lambdas stored in a singleton
 * object, so each lambda is built once and the same instance is reused wherever it is passed. None
 * of them capture arguments or state; they read only theme values and string resources when
 * composed. The LazyItemScope lambdas fit item content in a lazy list, the RowScope one fits
 * content inside a row, and the plain ones fill slots such as a drag handle, an icon or a hint.
 */
package org.zentadex.talk24.ui.mix

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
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

/**
 * Cache for lambdas used in [MixPostDetailsSheet].
 */
internal object ComposableSingletonsMixPostDetailsSheet {
    val dragHandle: @Composable () -> Unit = {
        BottomSheetDefaults.DragHandle()
    }

    /**
     * A null content description gives screen readers no label from the icon itself, so any label
     * must come from where it is placed.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = null)
    }

    val divider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }

    val commentsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.mix_channel_comments),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Filling the width with 32 dp above and below centers the empty-state message in its list row
     * rather than at the left edge.
     */
    val noComments: @Composable LazyItemScope.() -> Unit = {
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
            Text(
                stringResource(R.string.mix_channel_no_comments),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    val spacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    /**
     * Same close glyph as closeIcon but fixed at 12 dp for compact controls.
     */
    val smallCloseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(12.dp)
        )
    }

    val commentHint: @Composable () -> Unit = {
        Text(stringResource(R.string.mix_channel_comment_hint))
    }

    val replyText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.mix_channel_comment_reply),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.Bold
        )
    }
}
