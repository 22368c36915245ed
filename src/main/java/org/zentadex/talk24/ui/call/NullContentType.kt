/*
 * A content-type function that returns null for any item.
 */
package org.zentadex.talk24.ui.call

object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(contactType: Any?): Nothing? = null
}
