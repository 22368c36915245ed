/*
 * Click handler that, when invoked, writes its captured product into the shared audit selection
 * state, replacing any earlier choice.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class SelectAuditProductAction(
    private val product: StoreProduct,
    private val selectedAuditProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedAuditProduct.value = product
    }

}
