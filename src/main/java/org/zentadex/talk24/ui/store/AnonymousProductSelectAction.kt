/*
 * Click handler that, when invoked, stores its captured product as the anonymous selection,
 * overwriting whatever product was selected before.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class AnonymousProductSelectAction(
    private val product: StoreProduct,
    private val selectedAnonymousProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedAnonymousProduct.value = product
    }

}
