package org.zentadex.talk24.ui.admin

/**
 * Returns null for every input, so no item gets its own key.
 */
object DefaultItemKey5 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
