package org.zentadex.talk24.data.xmpp

import android.util.Log
import org.jivesoftware.smack.roster.Roster

/** Initial roster load; failures are only logged. */
internal suspend fun loadRosterInitially(roster: Roster) {
    // runCatching swallows the exception, so callers never see a load failure.
    runCatching { roster.reload() }
        .onFailure { Log.w("XmppRosterHandler", "Roster initial load failed: ${it.message}") }
}
