package org.zentadex.talk24.ui.admin

/**
 * A key function that gives no item a key of its own.
 */
object DefaultItemKey41 : (Any?) -> Nothing? {
    /**
     * Returns null for every input.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
