package org.zentadex.talk24.ui.chat.shell

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A slim vertical divider shown as an item in the chat switcher row.
 *
 * @receiver [LazyItemScope] of the list the divider is placed in.
 */
@Composable
fun LazyItemScope.ChatSwitcherDivider() {
    // The fixed 24dp height keeps the divider shorter than the row. With 2dp padding on each side
    // and 1dp thickness, it takes 5dp of width.
    VerticalDivider(
        modifier = Modifier
            .height(24.dp)
            .padding(horizontal = 2.dp),
        thickness = 1.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )
}
