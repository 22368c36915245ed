/*
 * Content-type function that gives null for every item it receives.
 */
package org.zentadex.talk24.ui.store

internal object StoreEmailProductsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
