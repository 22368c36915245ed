/*
 * Key function that ignores its argument and always returns null.
 */
package org.zentadex.talk24.ui.admin

object RecommendedCardsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
