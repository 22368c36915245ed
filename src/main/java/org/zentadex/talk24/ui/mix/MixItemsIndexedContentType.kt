/*
 * Looks up the block at the index, then reports no content type.
 */
package org.zentadex.talk24.ui.mix

private class MixItemsIndexedContentType(
    private val items: List<MixPostBlock>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
