/*
 * Turns a flow of JID sets into a flow of booleans, where each emission says whether the model's
 * contact is present.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ContactPresenceFlow(
    private val flow: Flow<Set<String>>,
    private val model: ChatViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every collect subscribes upstream again with a new ContactPresenceCollector.
        flow.collect(ContactPresenceCollector(collector, model))
    }
}
