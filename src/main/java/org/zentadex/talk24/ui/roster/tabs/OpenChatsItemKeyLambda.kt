/*
 * Turns a per-thread key function into an index lookup over the given thread list.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread

class OpenChatsItemKeyLambda(
    private val key: (OpenChatThread) -> String,
    private val items: List<OpenChatThread>
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
