/*
 * Gives every store product a null content type, ignoring it.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

private object DefaultRoomItemContentType : (StoreProduct) -> Any? {
    override fun invoke(product: StoreProduct): Any? = null
}
