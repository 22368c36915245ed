/*
 * Maps any item to a null content type, whatever its value.
 */
package org.zentadex.talk24.ui.room

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
