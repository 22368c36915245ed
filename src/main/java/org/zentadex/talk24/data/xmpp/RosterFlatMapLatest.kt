/*
 * Forwards contact lists from a fresh callback flow that runs the roster producer into this
 * collector, suspending until that flow closes.
 */
package org.zentadex.talk24.data.xmpp

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import org.zentadex.talk24.model.Contact

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun FlowCollector<List<Contact>>.emitRosterFlow(
    value: Int,
    handler: XmppRosterHandler
) {
    emitAll(callbackFlow<List<Contact>> { rosterProducer(handler) })
}
