/*
 * Tracks when a chat contact was last seen, as a StateFlow that stays null while the contact is
 * online or hides its presence. When enabled, each contact update becomes a presence key, and
 * repeated keys are dropped. Each new key either clears the value or asks XmppManager for the
 * time, limited by a timestamp shared across refreshes. collectLatest cancels a running query when
 * a newer key arrives.
 */
package org.zentadex.talk24.ui.chat.controllers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.jivesoftware.smack.packet.Presence
import org.zentadex.talk24.data.XmppManager
import org.zentadex.talk24.model.Contact

class ChatLastSeenController(
    scope: CoroutineScope,
    private val xmppManager: XmppManager,
    private val contactJid: String,
    contactPresence: StateFlow<Contact?>,
    enabled: Boolean
) {
    /**
     * Time of the last finished server query; 0 means none, so the next offline key queries at
     * once.
     */
    private var lastSeenQueryAt = 0L
    private val _lastSeenMillis = MutableStateFlow<Long?>(null)
    val lastSeenMillis = _lastSeenMillis.asStateFlow()

    init {
        if (enabled) {
            scope.launch {
                // Comparing keys means Contact changes that don't touch these fields never trigger
                // a query; a null contact counts as unable to see presence.
                contactPresence
                    .map { contact ->
                        LastSeenPresenceKey(
                            presenceType = contact?.presenceType,
                            presenceMode = contact?.presenceMode,
                            canSeePresence = contact?.canSeePresence == true
                        )
                    }
                    .distinctUntilChanged()
                    .collectLatest(::refreshLastSeen)
            }
        }
    }

    private suspend fun refreshLastSeen(key: LastSeenPresenceKey) {
        // If a query finished under 30 seconds ago, no branch matches and the old value stays,
        // e.g. away changing to xa 10 seconds later.
        when {
            // Resetting the stamp here lets the next offline update query immediately.
            key.presenceType == Presence.Type.available -> {
                _lastSeenMillis.value = null
                lastSeenQueryAt = 0L
            }
            !key.canSeePresence -> {
                _lastSeenMillis.value = null
                lastSeenQueryAt = 0L
            }
            // Query the server at most once every 30 seconds
            System.currentTimeMillis() - lastSeenQueryAt > 30_000L -> {
                // Stamped after the suspending call returns, so a query that collectLatest
                // cancels does not start the 30-second window.
                _lastSeenMillis.value = xmppManager.getLastSeenMillis(contactJid)
                lastSeenQueryAt = System.currentTimeMillis()
            }
        }
    }
}
