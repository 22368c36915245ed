/*
 * Click handler that, when invoked, writes its captured product into the shared room feature
 * selection, replacing any earlier choice.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class RoomFeatureSelectAction(
    private val product: StoreProduct,
    private val selectedRoomFeatureProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedRoomFeatureProduct.value = product
    }

}
