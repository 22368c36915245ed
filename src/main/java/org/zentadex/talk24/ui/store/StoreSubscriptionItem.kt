/*
 * Renders one subscription card for a list index from the subscription at that position.
 */
package org.zentadex.talk24.ui.store

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zentadex.talk24.model.StoreSubscription

private class StoreSubscriptionItem(
    private val items: List<StoreSubscription>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val subscription = items[index]
        // Kind joins type and payload with a slash, so type a and payload b give "a / b".
        SubscriptionCard(
            productId = subscription.productId,
            kind = "${subscription.type} / ${subscription.payload}",
            expiresAt = subscription.expiresAt,
        )
    }
}
