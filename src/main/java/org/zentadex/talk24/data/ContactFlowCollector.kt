package org.zentadex.talk24.data

import kotlinx.coroutines.flow.FlowCollector
import org.zentadex.talk24.model.Contact

/** Emits the first contact whose JID matches the normalized bare JID, or null if none does. */
internal class ContactFlowCollector(
    private val collector: FlowCollector<Contact?>,
    private val manager: XmppManager,
    private val jid: String,
) : FlowCollector<List<Contact>> {
    override suspend fun emit(value: List<Contact>) {
        // Drops any resource after '/', so a full JID still matches the contact's bare JID.
        val normalized = manager.normalizeUserJid(jid).substringBefore('/')
        // The match ignores case, and if several contacts match, the first one in list order wins.
        collector.emit(value.firstOrNull { it.jid.toString().equals(normalized, ignoreCase = true) })
    }
}
