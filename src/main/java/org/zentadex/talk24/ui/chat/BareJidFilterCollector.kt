/*
 * Forwards a string downstream only when it equals, ignoring case, the view model's contact JID
 * with everything from the first slash removed.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class BareJidFilterCollector(
    private val collector: FlowCollector<String>,
    private val viewModel: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val bare = value
        val roomBare = viewModel.contactJid.substringBefore("/")
        if (bare.equals(roomBare, ignoreCase = true)) {
            collector.emit(value)
        }
    }
}
