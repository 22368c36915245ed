/*
 * Keeps the manager's connection, authentication and session-readiness state in step with one
 * Smack TCP connection, and runs the bootstrap that follows login. Connect and close events set
 * the state and either attach the handlers to the connection or detach them. Authentication stores
 * the bare user JID, turns on reconnection and pinging, then starts an IO coroutine. That
 * coroutine saves the credentials, restores presence, sets up the roster, chat, room and
 * announcement handlers, rejoins rooms, applies carbons and receipts and watches the block list,
 * with short delays between the stages. A nonzero session-ready revision is written only if the
 * connection is still authenticated when the bootstrap ends, and any close resets it to zero.
 */
package org.zentadex.talk24.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.tcp.XMPPTCPConnection

/**
 * The login jid and pass are kept so the bootstrap can save them once authentication succeeds.
 */
class XmppConnectionListener internal constructor(
    private val manager: XmppManager,
    private val tcpConnection: XMPPTCPConnection,
    private val jid: String,
    private val pass: String
) : ConnectionListener {
    override fun connected(connection: XMPPConnection?) {
        manager._connectionState.value = XmppManager.ConnectionState.Connected
        // The handlers receive the stored TCP connection, not the callback's connection argument.
        manager.updateHandlersConnection(tcpConnection)
    }

    override fun connectionClosed() {
        manager._connectionState.value = XmppManager.ConnectionState.Disconnected
        manager._authenticatedUserJid.value = null
        // Zero means the session is not ready. Only a finished bootstrap on an authenticated
        // connection replaces it with a timestamp.
        manager._sessionReadyRevision.value = 0L
        manager.updateHandlersConnection(null)
    }

    /**
     * This applies the same reset as a normal close, and the exception is not examined.
     */
    override fun connectionClosedOnError(e: Exception?) {
        manager._connectionState.value = XmppManager.ConnectionState.Disconnected
        manager._authenticatedUserJid.value = null
        manager._sessionReadyRevision.value = 0L
        manager.updateHandlersConnection(null)
    }

    override fun authenticated(connection: XMPPConnection?, resumed: Boolean) {
        // Only the bare JID is stored, without the resource. It is null when the connection or its
        // user is missing.
        manager._authenticatedUserJid.value = connection?.user?.asBareJid()?.toString()
        manager._connectionState.value = XmppManager.ConnectionState.Authenticated
        
        manager.updateHandlersConnection(tcpConnection)

        // 1. Enable Reconnection & Ping (keep-alive)
        try {
            val reconnectionManager = org.jivesoftware.smack.ReconnectionManager.getInstanceFor(tcpConnection)
            reconnectionManager.enableAutomaticReconnection()
            // The reconnection manager waits a randomized, increasing delay between reconnection
            // attempts.
            reconnectionManager.setReconnectionPolicy(org.jivesoftware.smack.ReconnectionManager.ReconnectionPolicy.RANDOM_INCREASING_DELAY)

            val pingManager = org.jivesoftware.smackx.ping.PingManager.getInstanceFor(tcpConnection)
            pingManager.setPingInterval(30) // 30 seconds
        } catch (e: Throwable) {
            android.util.Log.w("XmppManager", "Could not enable reconnect/ping helpers", e)
        }

        // 2. Background initialization on IO dispatcher
        manager.scope.launch(Dispatchers.IO) {
            manager.settingsRepository.updateLoginCredentials(jid, pass)
            
            manager.syncCurrentLanguageToProfile()
            
            // 3. Push token registration
            manager.registerFirebasePushToken()
            
            kotlinx.coroutines.delay(2000)

            // Set initial presence (Restore previous state if available)
            val currentSettings = manager._currentSettings.value
            // Presence is sent again only when the saved mode is not "available" or a status text
            // was saved. For example, mode "available" with blank text sends nothing here.
            if (currentSettings.lastPresenceMode != "available" || currentSettings.lastStatusText.isNotBlank()) {
                // If the saved mode name is not a Presence.Mode constant, the mode falls back to
                // null, and the saved status text is still sent.
                val mode = try { 
                    Presence.Mode.valueOf(currentSettings.lastPresenceMode) 
                } catch (e: Throwable) { 
                    null 
                }
                manager.updatePresence(Presence.Type.available, mode, currentSettings.lastStatusText)
            }

            // 4. Setup core handlers
            manager.rosterHandler.setupRoster()
            manager.rosterHandler.setupPresenceListener()
            manager.chatHandler.setupChatManager()
            manager.mucHandler.setupMucManager()

            manager.bootstrapOpenChatsFromMam()
            
            kotlinx.coroutines.delay(500)
            // Rejoin MUC rooms
            manager.rejoinRooms()
            
            kotlinx.coroutines.delay(500)
            
            // 5. Non-critical extensions
            manager.chatHandler.setupCarbons(manager._currentSettings.value.enableMessageCarbons)
            manager.chatHandler.setupReceipts(manager._currentSettings.value.enableDeliveryReceipts)
            
            kotlinx.coroutines.delay(500)
            
            // 6. Supplementary services (MUC Service Discovery), requested after the rejoin
            manager.refreshRoomDiscovery(true)
            
            kotlinx.coroutines.delay(500)
            
            // Refresh blocked JIDs
            manager.refreshBlockedJids()
            // The server answers a block or unblock before its push updates Smack's cached list.
            org.jivesoftware.smackx.blocking.BlockingCommandManager.getInstanceFor(tcpConnection).run {
                addJidsBlockedListener { manager.refreshBlockedJids() }
                addJidsUnblockedListener { manager.refreshBlockedJids() }
            }
            
            kotlinx.coroutines.delay(500)
            
            // Setup Announcement listener
            manager.announcementHandler.setupAnnouncementListener()

            // 7. Mark the session as ready once the whole bootstrap has run
            kotlinx.coroutines.delay(1000)
            // If the connection dropped during the bootstrap, the revision stays at the zero
            // written by the close callback.
            if (tcpConnection.isAuthenticated) {
                manager._sessionReadyRevision.value = System.currentTimeMillis()
            }
        }
    }
}
