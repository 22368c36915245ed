package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders one admin command row, chosen by index from items.
 */
class ItemContent4(private val items: List<Triple<*, String, String>>, private val viewModel: AdminCommandsViewModel, private val context: Context){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The second element is the description and the third is the command, so
                // reordering the Triple swaps them.
                val (_, description, command) = items[index]
                AdminCommandItem(description, command, viewModel, context)
            }
}
