/*
 * Another click handler that, when invoked, stores its captured product as the room feature
 * selection, overwriting the previously selected product.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class RoomFeatureSelectAction2(
    private val product: StoreProduct,
    private val selectedRoomFeatureProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedRoomFeatureProduct.value = product
    }

}
