package org.zentadex.talk24.data.xmpp

/** Reload the roster snapshot. */
internal suspend fun XmppRosterHandler.reloadRosterAfterChange() {
    // Only delegates; unlike handlePresenceChange, no pending subscription is cleared.
    reloadRosterSnapshot()
}
