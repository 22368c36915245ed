package org.zentadex.talk24.ui.admin

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders one admin command row, chosen by index from items.
 */
class ItemContent40(private val items: List<Triple<*, String, String>>, private val viewModel: AdminCommandsViewModel, private val context: Context){
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                // The first Triple element is ignored, and an index outside items throws.
                val (_, description, command) = items[index]
                AdminCommandItem(description, command, viewModel, context)
            }
}
