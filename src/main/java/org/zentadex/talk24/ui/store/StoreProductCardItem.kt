/*
 * Renders one store product card for a list index, taking the product there, deriving its
 * subscribed flag from screen state, and writing it into the shared selection state on click.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

private class StoreProductCardItem(
    private val items: List<StoreProduct>,
    private val state: State<StoreScreenState>,
    private val selectedAnonymousProduct: MutableState<StoreProduct?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Reading state.value in composition recomposes the card when subscriptions change;
        // remember keyed on product reuses one click lambda per product.
        ProductCard(
            product = product,
            // Only an active subscription for this product counts here
            subscribed = state.value.subscriptions.any { it.productId == product.id && it.active },
            typeLabel = productDisplayTitle(product),
            typeColor = Color(0xFF14B8A6),
            iconRes = R.drawable.ic_store_audit_vector,
            onClick = remember(product) { { selectedAnonymousProduct.value = product } },
        )
    }
}
