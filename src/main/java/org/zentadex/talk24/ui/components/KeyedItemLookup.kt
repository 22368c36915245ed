/*
 * Maps a list index to the key that keyFn derives from that item.
 */
package org.zentadex.talk24.ui.components

private class KeyedItemLookup(
    private val items: List<String>,
    private val keyFn: (String) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFn(items[index])
}
