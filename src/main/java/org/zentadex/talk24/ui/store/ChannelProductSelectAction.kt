/*
 * Click handler that, when invoked, writes its captured product into the shared channel selection
 * state, replacing any earlier choice.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.runtime.MutableState
import org.zentadex.talk24.model.StoreProduct

internal class ChannelProductSelectAction(
    private val product: StoreProduct,
    private val selectedChannelProduct: MutableState<StoreProduct?>,
) : () -> Unit {
    override fun invoke() {
        selectedChannelProduct.value = product
    }

}
