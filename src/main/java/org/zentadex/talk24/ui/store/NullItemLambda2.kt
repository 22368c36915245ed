/*
 * Item lambda that discards whatever it receives and always yields null.
 */
package org.zentadex.talk24.ui.store

object NullItemLambda2 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
