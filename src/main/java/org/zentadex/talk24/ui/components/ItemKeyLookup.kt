package org.zentadex.talk24.ui.components

/**
 * A key-lookup bridge that maps a list index to the key of the item at that index.
 *
 * @param key the mapping function evaluated on an item to extract its key.
 * @param items the underlying list collection.
 */
class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. The key function gets the item,
     * never the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
