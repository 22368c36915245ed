/*
 * Accepts a contact's presence subscription, asks for one back when still needed, drops the
 * contact from pending and listed requests, then republishes presence and reloads the roster.
 */
package org.zentadex.talk24.data.xmpp

import kotlinx.coroutines.delay
import org.jivesoftware.smack.roster.RosterEntry
import org.jxmpp.jid.BareJid

internal suspend fun XmppRosterHandler.handlePresenceSubscription(
    from: BareJid,
    entry: RosterEntry?,
) {
    approvePresenceSubscription(from)
    // A null entry counts as incomplete.
    val subscriptionAlreadyComplete = entry?.canSeeHisPresence() == true
    if (!subscriptionAlreadyComplete) {
        requestPresenceSubscription(from)
    }
    pendingOutgoingSubscriptions.remove(from.toString())
    _subscriptionRequests.value = _subscriptionRequests.value.filter { it.asBareJid() != from }
    delay(500)
    publishCurrentPresence()
    reloadRosterSnapshot()
}
