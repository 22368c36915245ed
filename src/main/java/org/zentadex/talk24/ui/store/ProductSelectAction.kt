/*
 * Click handler that, when invoked, stores its captured product in the shared general selection
 * state, replacing the previous one.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class ProductSelectAction(
    private val product: StoreProduct,
    private val selectedProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedProduct.value = product
    }

}
