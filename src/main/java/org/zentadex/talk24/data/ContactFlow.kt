package org.zentadex.talk24.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.model.Contact

/** Maps a contact list flow down to the single contact selected by JID. */
internal class ContactFlow(
    private val flow: Flow<List<Contact>>,
    private val manager: XmppManager,
    private val jid: String,
) : Flow<Contact?> {
    /**
     * Each upstream contact list yields exactly one emission, so a missing contact shows up as
     * null instead of being skipped.
     */
    override suspend fun collect(collector: FlowCollector<Contact?>) {
        flow.collect(ContactFlowCollector(collector, manager, jid))
    }
}
