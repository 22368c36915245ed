/*
 * Maps a list index to the key computed for that item.
 */
package org.zentadex.talk24.ui.admin

class RecommendedCardsItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
