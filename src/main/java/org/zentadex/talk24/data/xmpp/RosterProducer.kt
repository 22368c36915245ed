/*
 * Streams the roster as contact lists. With no live connection it sends one empty list and idles;
 * otherwise it rebuilds the full list once at start and on each roster or presence event, sends
 * it, and fetches uncached avatars in the handler's scope into the shared cache. The listener is
 * removed when the flow closes.
 */
package org.zentadex.talk24.data.xmpp

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterListener
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jxmpp.jid.Jid
import org.zentadex.talk24.model.Contact

@OptIn(ExperimentalCoroutinesApi::class)
internal suspend fun ProducerScope<List<Contact>>.rosterProducer(handler: XmppRosterHandler) {
    val conn = handler.connection

    // awaitClose keeps the channel open, so collectors do not finish; the flow ends only when
    // cancelled.
    if (conn == null || !conn.isConnected) {
        trySend(emptyList())
        awaitClose { }
        return
    }

    val rosterObj = Roster.getInstanceFor(conn)
    val vCardManager = VCardManager.getInstanceFor(conn)

    // Called from Smack listener callbacks and once directly; trySend does not suspend, and a send
    // on a closed channel is dropped.
    fun update() {
        val contacts = rosterObj.entries.map { entry ->
            val presence = rosterObj.getPresence(entry.jid)
            val jidStr = entry.jid.toString()
            val cachedAvatar = handler.avatarCache[jidStr]
            Contact(
                jid = entry.jid,
                name = entry.name,
                presenceType = presence.type,
                presenceMode = presence.mode,
                statusText = presence.status,
                canSeePresence = entry.canSeeHisPresence(),
                avatar = cachedAvatar
            )
        }
        trySend(contacts)

        // Load avatars that are not cached yet in the background
        rosterObj.entries.forEach { entry ->
            val jidStr = entry.jid.toString()
            // An entry whose load failed or had no avatar stays uncached, so each later update
            // launches another load for it.
            if (handler.avatarCache[jidStr] == null) {
                handler.scope.launch {
                    try {
                        val vCard = vCardManager.loadVCard(entry.jid.asEntityBareJidOrThrow())
                        vCard.avatar?.let { bytes ->
                            handler.avatarCache.put(jidStr, bytes)
                            // Bumps the shared counter so observers of avatar updates can notice
                            // the new bytes.
                            handler._avatarUpdates.value++
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    val rosterListener = object : RosterListener {
        override fun entriesAdded(addresses: Collection<Jid>) = update()
        override fun entriesUpdated(addresses: Collection<Jid>) = update()
        override fun entriesDeleted(addresses: Collection<Jid>) = update()
        override fun presenceChanged(presence: Presence) = update()
    }

    rosterObj.addRosterListener(rosterListener)

    update()

    awaitClose {
        // runCatching keeps a failure while removing the listener from escaping the close handler.
        runCatching { rosterObj.removeRosterListener(rosterListener) }
    }
}
