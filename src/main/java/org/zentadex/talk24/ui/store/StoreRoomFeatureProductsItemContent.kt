/*
 * Draws the room-feature product at a list index as a ProductCard titled by productDisplayTitle.
 * Selecting the card writes the product into the selectedRoomFeatureProduct state passed in.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

internal class StoreRoomFeatureProductsItemContent(
    private val items: List<StoreProduct>,
    private val selectedRoomFeatureProduct: MutableState<StoreProduct?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // isCurrent is fixed at false for every index. onSelect is remembered per product, so
        // recompositions reuse one lambda until the product here changes.
        ProductCard(
            product = product,
            isCurrent = false,
            typeLabel = productDisplayTitle(product),
            color = Color(0xFFF97316L),
            imageResId = R.drawable.ic_store_audit_vector,
            onSelect = remember(product) { { selectedRoomFeatureProduct.value = product } },
        )
    }
}
