package org.zentadex.talk24.ui.admin

/**
 * A key function that gives no item a key of its own.
 */
object DefaultItemKey45 : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
