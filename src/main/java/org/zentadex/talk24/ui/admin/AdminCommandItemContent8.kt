/*
 * Builds a lazy-list row: item p2's triple yields a description and node, cast to String and
 * passed with viewModel and context to AdminCommandItem.
 */
package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class AdminCommandItemContent8(
    private val items: List<Triple<*, *, *>>,
    private val viewModel: AdminCommandsViewModel,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        // An index outside items throws here before any UI is emitted.
        val (_, commandDescription, commandNode) = items[p2]
        AdminCommandItem(
            commandDescription as String,
            commandNode as String,
            viewModel,
            context
        )
    }
}
