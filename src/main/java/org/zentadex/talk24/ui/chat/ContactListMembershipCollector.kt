/*
 * Turns each emitted list of JIDs into true when any entry equals the model's contactJid, ignoring
 * case.
 */
package org.zentadex.talk24.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ContactListMembershipCollector(
    private val collector: FlowCollector<Boolean>,
    private val model: ChatViewModel,
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // An empty list emits false.
        collector.emit(value.any { it.equals(model.contactJid, ignoreCase = true) })
    }
}
