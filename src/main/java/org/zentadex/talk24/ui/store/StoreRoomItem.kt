/*
 * Renders one room product card for a list index, deriving its label and colour from the product
 * type and writing it into the shared room selection state on click.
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

private class StoreRoomItem(
    private val items: List<StoreProduct>,
    private val state: State<StoreScreenState>,
    private val selectedRoomProduct: MutableState<StoreProduct?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Type room_private gets one colour and every other type gets another; reading state.value
        // here recomposes the card on subscription changes, and remember keeps one click lambda
        // per product.
        ProductCard(
            product = product,
            // Any subscription for this product counts, active or not
            subscribed = state.value.subscriptions.any { it.productId == product.id },
            typeLabel = productTypeLabel(product.type),
            typeColor = Color(if (product.type == "room_private") 0xFF7C3AED else 0xFF0EA5E9),
            iconRes = R.drawable.ic_store_room_vector,
            onClick = remember(product) { { selectedRoomProduct.value = product } },
        )
    }
}
