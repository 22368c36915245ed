/*
 * Builds the lazy-list row renderer for channel products, drawing each as a ChannelProductCard
 * that stores the tapped product in shared selection state.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.model.StoreProduct

/**
 * All rows share one accent, and remember(product) reuses the click lambda while the product is
 * unchanged.
 */
@Composable
fun ChannelProductItem(
    items: List<StoreProduct>,
    selectedChannelProduct: MutableState<StoreProduct?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val product = items[index]
    ChannelProductCard(
        product = product,
        accentColor = Color(0xFF6366F1),
        onClick = remember(product) {
            { selectedChannelProduct.value = product }
        }
    )
}
