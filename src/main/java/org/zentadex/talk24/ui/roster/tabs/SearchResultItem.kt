/*
 * Renders one chat message from a held list as a clickable Material 3 list row, looked up by
 * position and calling back with that message when tapped.
 */
package org.zentadex.talk24.ui.roster.tabs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zentadex.talk24.model.ChatMessage

internal class SearchResultItem(
    private val items: List<ChatMessage>,
    private val onResultClick: (ChatMessage) -> Unit
) {
    /**
     * Being an operator invoke, an instance is called like a composable function with a scope and
     * an index.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or List.get throws.
        val message = items[index]
        // The click lambda is remembered with onResultClick and message as keys, so recomposition
        // reuses it until either one changes.
        ListItem(
            modifier = Modifier.clickable(onClick = remember(onResultClick, message) {
                 { onResultClick(message) }
            }),
            headlineContent = { SearchResultHeadline(message) },
            supportingContent = { SearchResultSupporting(message) },
            trailingContent = { SearchResultTrailing(message) }
        )
    }
}
