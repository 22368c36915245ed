/*
 * Builds the lazy-list row renderer for room-feature products, drawing each as a ProductCard that
 * records the tapped product as selected.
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
 * Cards are never active and share one accent, and productDisplayTitle supplies the action label;
 * remember(product) keeps one click lambda per product.
 */
@Composable
fun RoomFeatureProductItem(
    items: List<StoreProduct>,
    selectedRoomFeatureProduct: MutableState<StoreProduct?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val product = items[index]
    ProductCard(
        product = product,
        isActive = false,
        actionLabel = productDisplayTitle(product),
        accentColor = Color(0xFF7C3AED),
        iconRes = R.drawable.ic_store_audit_vector,
        onAction = remember(product) {
            { selectedRoomFeatureProduct.value = product }
        }
    )
}
