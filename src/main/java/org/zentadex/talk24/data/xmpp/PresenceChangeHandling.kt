package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza

/** Handle a presence stanza change: resolve pending outgoing subscription and reload. */
internal suspend fun XmppRosterHandler.handlePresenceChange(stanza: Stanza) {
    val presence = stanza as Presence
    // Keyed by bare JID string, so presence from any resource clears the pending request.
    presence.from?.asBareJid()?.let { pendingOutgoingSubscriptions.remove(it.toString()) }
    publishCurrentPresence()
    reloadRosterSnapshot()
}
