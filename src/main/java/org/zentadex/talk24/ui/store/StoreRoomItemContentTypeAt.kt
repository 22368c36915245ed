/*
 * Turns a per-product content-type function into an index lookup; an index outside the list
 * throws.
 */
package org.zentadex.talk24.ui.store

import org.zentadex.talk24.model.StoreProduct

private class StoreRoomItemContentTypeAt(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
