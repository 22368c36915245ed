package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * A kapott JID-halmazból jelzi, hogy a megnyitott kontakt csupasz, kisbetűs JID-je benne van-e.
 */
internal class ContactPresenceCollector(
    private val collector: FlowCollector<Boolean>,
    private val model: ChatViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        // The resource part and case are dropped, so "Bob@x/phone" matches "bob@x". Set entries
        // must already be bare and lowercase.
        collector.emit(
            value.contains(
                model.contactJid
                    .substringBefore('/')
                    .lowercase(),
            ),
        )
    }
}
