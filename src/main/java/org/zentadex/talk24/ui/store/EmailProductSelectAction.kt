/*
 * Click handler that, when invoked, writes its captured product into the shared email selection
 * state, replacing any earlier choice.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class EmailProductSelectAction(
    private val product: StoreProduct,
    private val selectedEmailProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedEmailProduct.value = product
    }

}
