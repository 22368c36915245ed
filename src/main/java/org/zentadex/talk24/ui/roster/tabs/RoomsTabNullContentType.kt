/*
 * A content-type function that returns null for any item it is given.
 */
package org.zentadex.talk24.ui.roster.tabs

object RoomsTabNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
