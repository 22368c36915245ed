/*
 * Renders one room feature product row in a lazy list. It picks the product by index, chooses a
 * badge color from the product type, reuses the audit icon, and wires a remembered click handler
 * that stores the product as the room feature selection.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zentadex.talk24.R
import org.zentadex.talk24.model.StoreProduct

class RoomFeatureItemContent(
    private val items: List<StoreProduct>,
    private val selectedRoomFeatureProduct: MutableState<StoreProduct?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items; an index outside it makes the lookup throw.
        val item =
                items[index]
        val label =
                productTypeLabel(item.type)
        // For example, a product of type room_device_ban gets the first color, and any other type,
        // even an unknown one, falls to the second.
        val background =
                Color(
                    if (item.type == "room_device_ban") {
                        0xFFDC2626
                    } else {
                        0xFF8B5CF6
                    }
                )
        val iconRes =
                R.drawable.ic_store_audit_vector
        // The click handler is re-created only when the product changes
        val onSelect =
                remember(item) {
                    RoomFeatureSelectAction(
                        item,
                        selectedRoomFeatureProduct
                    )
                }
        // The card is always drawn unselected; the choice only leaves through onSelect.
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
