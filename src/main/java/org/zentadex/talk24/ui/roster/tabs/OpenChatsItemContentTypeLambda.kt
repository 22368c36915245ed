/*
 * Turns a per-thread content-type function into an index lookup over a fixed thread list.
 */
package org.zentadex.talk24.ui.roster.tabs

import org.zentadex.talk24.model.OpenChatThread

class OpenChatsItemContentTypeLambda(
    private val contentType: (OpenChatThread) -> Any?,
    private val items: List<OpenChatThread>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
