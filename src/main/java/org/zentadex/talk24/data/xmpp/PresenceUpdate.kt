/*
 * Sends a presence stanza and stores it as the current presence only when the given type is
 * available.
 */
package org.zentadex.talk24.data.xmpp

import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.packet.Presence

internal suspend fun XmppRosterHandler.applyPresence(connection: AbstractXMPPConnection, presence: Presence, presenceType: Presence.Type) {
    // Send failures are swallowed, which leaves the stored presence unchanged.
    runCatching {
        connection.sendStanza(presence)
        if (presenceType == Presence.Type.available) {
            _currentPresence.value = presence
        }
    }
}
