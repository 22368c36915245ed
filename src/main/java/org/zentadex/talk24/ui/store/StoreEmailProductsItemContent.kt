/*
 * Draws the email product at a list index as a ProductCard. Selecting the card writes the product
 * into the selectedEmailProduct state passed in. The current flag comes from the screen state read
 * during composition.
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

internal class StoreEmailProductsItemContent(
    private val items: List<StoreProduct>,
    private val state: State<StoreScreenState>,
    private val selectedEmailProduct: MutableState<StoreProduct?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Marked current when the user already holds a monthly email subscription
        val isCurrent = state.value.subscriptions.any { subscription ->
            subscription.type == "email_monthly"
        }
        // onSelect is remembered per product, so recompositions reuse one lambda until the product
        // at this index changes.
        ProductCard(
            product = product,
            isCurrent = isCurrent,
            typeLabel = productTypeLabel(product.type),
            color = Color(0xFF2563EBL),
            imageResId = R.drawable.ic_store_audit_vector,
            onSelect = remember(product) { { selectedEmailProduct.value = product } },
        )
    }
}
