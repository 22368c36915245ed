/*
 * Gives every store subscription a null key, ignoring the subscription itself.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreSubscription

private object DefaultSubscriptionItemKey : (StoreSubscription) -> Any? {
    override fun invoke(subscription: StoreSubscription): Any? = null
}
