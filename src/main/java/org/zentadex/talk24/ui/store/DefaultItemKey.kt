/*
 * Gives every store product a null key, whatever its fields.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

private object DefaultItemKey : (StoreProduct) -> Any? {
    override fun invoke(product: StoreProduct): Any? = null
}
