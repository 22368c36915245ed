/*
 * Builds a lazy-list key for an index by passing the index and its block to key.
 */
package org.zentadex.talk24.ui.mix

private class MixItemsIndexedKey(
    private val key: (Int, MixPostBlock) -> Any,
    private val items: List<MixPostBlock>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
