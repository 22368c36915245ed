/*
 * Click handler that, when invoked, writes its captured product into the shared ad selection
 * state, replacing any earlier choice.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class AdProductSelectAction(
    private val product: StoreProduct,
    private val selectedAdProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedAdProduct.value = product
    }

}
