/*
 * Replaces the manager's blocked-JID state with the account's current blocklist from Smack's
 * BlockingCommandManager for the given connection.
 */
package org.zentadex.talk24.data

import android.util.Log

import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smackx.blocking.BlockingCommandManager

internal class RefreshBlockedJidsAction(private val connection: AbstractXMPPConnection, private val manager: XmppManager) {
    suspend operator fun invoke() = try {
        // Each JID is lowercased and collected into a set, so entries that differ only in case
        // collapse into one.
        manager._blockedJids.value = BlockingCommandManager.getInstanceFor(connection).blockList.asSequence().map { it.toString().lowercase() }.toSet()
    } catch (e: Exception) {
        // On any exception the old set is kept and the call still completes normally.
        Log.w("XmppManager", "Failed to refresh blocklist", e)
    }
}
