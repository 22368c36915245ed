/*
 * A shared function object that returns null as the key for any item.
 */
package org.zentadex.talk24.ui.entertainment

object RoomPollResultsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
