/*
 * Builds the lazy-list row renderer for entry products, marking a card active from the
 * subscriptions in StoreUiState and writing the tapped product into selectedProduct.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

/**
 * Reading state.value inside the row lambda makes each row recompose when the subscriptions
 * change; the label and accent come from the product payload.
 */
@Composable
fun EntryProductItem(
    items: List<StoreProduct>,
    state: State<StoreUiState>,
    selectedProduct: MutableState<StoreProduct?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val product = items[index]
    // The card is shown as active when a running subscription exists for this product.
    val isActive = state.value.subscriptions.any {
        // Both the id match and the active flag are needed, so an inactive subscription or an
        // empty list leaves the card inactive.
        it.productId == product.id && it.active
    }
    ProductCard(
        product = product,
        isActive = isActive,
        actionLabel = entryKindLabel(product.payload),
        accentColor = entryAccent(product.payload),
        iconRes = R.drawable.ic_store_entry_vector,
        onAction = remember(product) {
            { selectedProduct.value = product }
        }
    )
}
