/*
 * Ignores its argument and always returns null.
 */
package org.zentadex.talk24.ui.roster.tabs

object OpenChatsItemNullDefault : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
