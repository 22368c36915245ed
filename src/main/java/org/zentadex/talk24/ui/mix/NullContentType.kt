/*
 * A content-type function that returns null for whatever item it gets.
 */
package org.zentadex.talk24.ui.mix

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
