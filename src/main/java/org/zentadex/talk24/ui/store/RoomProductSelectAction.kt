/*
 * Click handler that, when invoked, writes its captured product into the shared room selection
 * state, replacing any earlier choice.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class RoomProductSelectAction(
    private val product: StoreProduct,
    private val selectedRoomProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedRoomProduct.value = product
    }

}
