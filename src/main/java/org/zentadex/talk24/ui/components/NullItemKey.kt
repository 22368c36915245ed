package org.zentadex.talk24.ui.components

/**
 * A singleton stateless function that returns null for any given input.
 *
 * @return null always.
 */
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every input, null included, yields null.
     */
    override fun invoke(p1: Any?): Any? = null
}
