/*
 * Content-type function returning null for any item it is given.
 */
package org.zentadex.talk24.ui.store

internal object StoreRoomFeatureProductsDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
