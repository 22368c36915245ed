/*
 * Renders one audit product row in a lazy list. It looks up the product by index, builds a card
 * with a fixed badge color and icon, and wires a click handler that writes the product into the
 * shared audit selection state.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

class AuditItemContent(
    private val items: List<StoreProduct>,
    private val selectedAuditProduct: MutableState<StoreProduct?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items, or the lookup throws.
        val item =
                items[index]
        val label =
                productTypeLabel(item.type)
        // Every audit item gets this same badge background, whatever its type.
        val background =
                Color(
                    0xFF10B981
                )
        val iconRes =
                R.drawable.ic_store_audit_vector
        // The click handler is re-created only when the product changes
        val onSelect =
                remember(item) { SelectAuditProductAction(item, selectedAuditProduct) }
        // The card is always drawn unselected here; a selection only leaves through onSelect.
        ProductCard(
            product = item,
            selected = false,
            typeLabel = label,
            typeBackground = background,
            typeIconRes = iconRes,
            onSelect = onSelect,
        )
    }

}
