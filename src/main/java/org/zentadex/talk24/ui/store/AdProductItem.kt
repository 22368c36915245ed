/*
 * Builds the lazy-list row renderer for ad products, drawing each index as a ProductCard whose
 * action stores that product in the shared selection state.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

/**
 * Cards are never shown active; type ad_gold gets its own accent and every other type one shared
 * accent, while remember(product) keeps one click lambda per product.
 */
@Composable
fun AdProductItem(
    items: List<StoreProduct>,
    selectedAdProduct: MutableState<StoreProduct?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val product = items[index]
    ProductCard(
        product = product,
        isActive = false,
        actionLabel = productTypeLabel(product.type),
        accentColor = if (product.type == "ad_gold") Color(0xFFF59E0B) else Color(0xFF64748B),
        iconRes = R.drawable.ic_store_ad_vector,
        onAction = remember(product) {
            { selectedAdProduct.value = product }
        }
    )
}
