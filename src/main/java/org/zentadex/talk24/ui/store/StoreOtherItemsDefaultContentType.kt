/*
 * Content-type function that returns null whatever item it is given.
 */
package org.zentadex.talk24.ui.store

internal object StoreOtherItemsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
