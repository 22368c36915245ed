/*
 * Keeps the XMPP contact roster, presence subscriptions, the account's own presence and its vCard
 * profile in step with a Smack connection supplied by XmppBaseHandler. setupRoster and
 * setupPresenceListener need a live connection. The presence listener sorts incoming presence
 * stanzas: it auto-approves subscribe requests from contacts we already asked or already follow,
 * and queues the rest in subscriptionRequests with a notification. Actions that change the roster
 * end in reloadRosterSnapshot. That call prunes resolved requests and bumps _avatarUpdates, which
 * makes getRosterFlow rebuild. The listener and the public actions share
 * pendingOutgoingSubscriptions and _currentPresence, and clear resets both.
 */
package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.util.Log
import android.util.LruCache
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.StanzaError
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.PresenceBuilder
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.roster.RosterEntry
import org.jivesoftware.smackx.iqlast.LastActivityManager
import org.jivesoftware.smackx.vcardtemp.VCardManager
import org.jivesoftware.smackx.vcardtemp.packet.VCard
import org.jxmpp.jid.BareJid
import org.jxmpp.jid.Jid
import org.jxmpp.jid.impl.JidCreate
import org.zentadex.talk24.model.Contact
import org.zentadex.talk24.service.NotificationHelper

private const val TAG = "XmppRosterHandler"

class XmppRosterHandler(
    context: Context,
    scope: CoroutineScope,
    private val normalizeUserJid: (String) -> String,
) : XmppBaseHandler(context, scope) {

    /**
     * Avatar bytes keyed by bare JID string, at most 100 entries because LruCache counts each
     * entry as size 1 by default. Here only updateMyProfile fills it, and getContact and getAvatar
     * read it.
     */
    internal val avatarCache = LruCache<String, ByteArray>(100)
    /**
     * Works as a change counter rather than holding avatar data. A StateFlow skips a value equal
     * to the current one, so each change increments it, for example 3 to 4, which guarantees
     * getRosterFlow sees a new value.
     */
    internal val _avatarUpdates = MutableStateFlow(0)
    private val notificationHelper by lazy { NotificationHelper(context) }
    /**
     * Inbound subscribe requests awaiting a user decision, held as bare JIDs with at most one per
     * bare JID. An entry leaves on accept, on reject, or when clearResolvedSubscriptionRequests
     * finds it now meets the auto-approve rule.
     */
    internal val _subscriptionRequests = MutableStateFlow<List<Jid>>(emptyList())
    val subscriptionRequests = _subscriptionRequests.asStateFlow()
    /**
     * Bare JIDs we sent subscribe to and have not yet seen subscribed from. It is a synchronized
     * set because the Smack listener thread and scope coroutines both change it.
     */
    internal val pendingOutgoingSubscriptions = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Last presence sent by updatePresence or echoed back for our own account;
     * publishCurrentPresence resends it. It starts as plain available with no mode or status.
     */
    internal val _currentPresence = MutableStateFlow<Presence>(
        PresenceBuilder.buildPresence()
            .ofType(Presence.Type.available)
            .build()
    )
    val currentPresence = _currentPresence.asStateFlow()
    
    private var presenceListener: StanzaListener? = null

    /**
     * The listener is detached while connection still points at the old connection, before the
     * base class swaps it in. runCatching keeps a broken old connection from stopping the switch.
     */
    override fun onConnectionChanged(newConnection: AbstractXMPPConnection?) {
        presenceListener?.let { 
            runCatching { connection?.removeAsyncStanzaListener(it) }
        }
        presenceListener = null
        super.onConnectionChanged(newConnection)
    }

    /**
     * Does nothing unless the connection exists and is authenticated, so it must be called again
     * after login.
     */
    fun setupRoster() {
        val conn = connection ?: return
        if(conn.isAuthenticated){
            val roster =  Roster.getInstanceFor(conn)
            // Smack rejects every request by default; here the presence listener below answers them.
            roster.subscriptionMode = Roster.SubscriptionMode.manual
            if(!roster.isLoaded){
                scope.launch(Dispatchers.IO) { runCatching { roster.reloadAndWait() } }
            }
            // The roster loaded at login is shown: rosterFlow takes its snapshot on each reload.
            scope.launch(Dispatchers.IO) { reloadRosterAfterChange() }
        }
    }

    /**
     * Any earlier listener is removed first so that each presence stanza is handled once. The new
     * listener is registered on the current connection only.
     */
    fun setupPresenceListener() {
        val conn = connection ?: return
        
        presenceListener?.let { conn.removeAsyncStanzaListener(it) }
        
        // The listener runs on a Smack thread, so every branch that sends stanzas or reloads the
        // roster moves that work to the scope on Dispatchers.IO.
        val listener = StanzaListener { packet ->
            if (packet is Presence) {
                when (packet.type) {
                    Presence.Type.subscribe -> {
                        val from = packet.from?.asBareJid() ?: return@StanzaListener
                        val roster = Roster.getInstanceFor(conn)
                        val rosterEntry = roster.getEntry(from)
                        
                        // On auto-approve it sends subscribed and, if the sender is not in our
                        // roster yet, sends subscribe back to make the subscription mutual. It
                        // then republishes our presence so the new subscriber gets it, and reloads
                        // the roster.
                        if (shouldAutoApproveSubscription(from, rosterEntry)) {
                            scope.launch(Dispatchers.IO) {
                                approvePresenceSubscription(from)
                                if (rosterEntry == null) {
                                    requestPresenceSubscription(from)
                                }
                                publishCurrentPresence()
                                reloadRosterSnapshot()
                            }
                            return@StanzaListener
                        }
                        
                        // Requests not auto-approved are queued. A repeated subscribe from the
                        // same bare JID neither adds a second entry nor raises a second
                        // notification.
                        val currentList = _subscriptionRequests.value.toMutableList()
                        if (currentList.none { it.asBareJid() == from }) {
                            currentList.add(from)
                            _subscriptionRequests.value = currentList
                            notificationHelper.showContactRequestNotification(from.toString())
                        }
                    }
                    Presence.Type.available, Presence.Type.unavailable -> {
                        // Only track presence echoed back for our own account
                        if (packet.from?.asBareJid() == connection?.user?.asBareJid()) {
                            _currentPresence.value = packet
                        }
                    }
                    // Our outgoing request was granted, so the JID leaves the pending set and our
                    // presence is resent so the contact sees it at once.
                    Presence.Type.subscribed -> {
                        scope.launch(Dispatchers.IO) {
                            packet.from?.asBareJid()?.let { pendingOutgoingSubscriptions.remove(it.toString()) }
                            publishCurrentPresence()
                            reloadRosterSnapshot()
                        }
                    }
                    Presence.Type.unsubscribe, Presence.Type.unsubscribed -> {
                        scope.launch(Dispatchers.IO) { reloadRosterSnapshot() }
                    }
                    else -> {}
                }
            }
        }
        
        conn.addAsyncStanzaListener(listener, StanzaTypeFilter.PRESENCE)
        presenceListener = listener
    }

    /**
     * Sends subscribed and then subscribe, making the subscription mutual. If either send throws,
     * the request stays queued so the user can retry. The roster reload waits 500 ms after the
     * stanzas are sent.
     */
    fun acceptSubscription(jid: Jid) {
        scope.launch {
            val conn = connection ?: return@launch
            val bareJid = jid.asBareJid()
            
            runCatching {
                conn.sendStanza(conn.stanzaFactory.buildPresenceStanza().ofType(Presence.Type.subscribed).to(bareJid).build())
                requestPresenceSubscription(bareJid)
            }.onFailure {
                Log.w(TAG, "Failed to accept subscription for $bareJid: ${it.message}")
                return@launch
            }
            
            _subscriptionRequests.value = _subscriptionRequests.value.toMutableList().apply {
                removeAll { it.asBareJid() == bareJid }
            }

            publishCurrentPresence()
            delay(500)
            reloadRosterSnapshot()
        }
    }

    /**
     * The unsubscribed stanza goes to the JID exactly as given. The request is removed from the
     * queue only if sendStanza returns without throwing.
     */
    fun rejectSubscription(jid: Jid) {
        scope.launch {
            val conn = connection ?: return@launch
            val bareJid = jid.asBareJid()
            
            conn.sendStanza(conn.stanzaFactory.buildPresenceStanza().ofType(Presence.Type.unsubscribed).to(jid).build())
            _subscriptionRequests.value = _subscriptionRequests.value.toMutableList().apply { 
                removeAll { it.asBareJid() == bareJid } 
            }
        }
    }

    /**
     * Returns null when there is no connection or the JID is not in the roster. Presence is the
     * roster's combined presence for the bare JID, and the avatar comes only from the local cache.
     * A malformed string makes JidCreate.bareFrom throw.
     */
    fun getContact(jid: String): Contact? {
        val roster = Roster.getInstanceFor(connection ?: return null)
        val bareJid = JidCreate.bareFrom(jid)
        val entry = roster.getEntry(bareJid) ?: return null
        val presence = roster.getPresence(bareJid)
        
        return Contact(
            entry.jid,
            entry.name,
            presence.type,
            presence.mode,
            presence.status,
            entry.canSeeHisPresence(),
            avatarCache[entry.jid.toString()]
        )
    }

    fun getAvatar(jid: String): ByteArray? = avatarCache[jid]

    /**
     * Returns null both without a connection and on any load failure, so callers cannot tell the
     * two apart.
     */
    suspend fun getVCard(jid: String) = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext null
        runCatching { 
            VCardManager.getInstanceFor(conn).loadVCard(JidCreate.entityBareFrom(jid)) 
        }.getOrNull()
    }

    /**
     * Writes the nickname, the DESC field and, when given, the avatar; a null avatar keeps
     * whatever the loaded card already holds. The reply timeout is raised to 30 s only for this
     * exchange. Because runCatching swallows failures, the original timeout is restored either
     * way.
     */
    suspend fun updateMyProfile(
        nickname: String, 
        bio: String, 
        avatar: ByteArray? = null,
        languageCode: String? = null,
        gender: String? = null,
        birthDay: Int? = null,
        birthMonth: Int? = null,
        birthYear: Int? = null,
        interests: List<String>? = null
    ) = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext
        val manager = VCardManager.getInstanceFor(conn)
        
        val originalTimeout = conn.replyTimeout
        conn.replyTimeout = 30000
        
        runCatching {
            // If no vCard exists yet, a blank VCard is used, so the saved card then holds only the
            // fields set below; any other load failure aborts the update.
            val vCard = try { manager.loadVCard() } catch (e: XMPPException.XMPPErrorException) {
                if (e.stanzaError?.condition == StanzaError.Condition.item_not_found) VCard() else throw e
            }
            
            vCard.nickName = nickname
            vCard.setField("DESC", bio)

            avatar?.let {
                vCard.setAvatar(it)
            }
            manager.saveVCard(vCard)
            
            // Our own new avatar is cached under our bare JID and the counter is bumped, so the
            // roster flow rebuilds with it.
            val jid = conn.user.asBareJid().toString()
            avatar?.let { 
                avatarCache.put(jid, it)
                _avatarUpdates.value += 1
            }
        }.onFailure { Log.e(TAG, "Failed to update VCard (Timeout or Error)", it) }
        
        conn.replyTimeout = originalTimeout
    }

    /**
     * flatMapLatest cancels the running emitRosterFlow collection each time the counter changes
     * and starts a new one with the new value.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getRosterFlow(): Flow<List<Contact>> {
        // Rebuilt whenever the roster snapshot or an avatar changes; in between, the roster
        // listener of emitRosterFlow sends each contact's presence change.
        return _avatarUpdates.flatMapLatest { value -> flow { emitRosterFlow(value, this@XmppRosterHandler) } }
    }

    /**
     * The JID is normalized before parsing. An entry with no groups is created only when it is
     * missing, so an existing nickname is not overwritten. Marking the JID pending makes a later
     * subscribe from that contact auto-approved. Any exception, including a malformed JID, is only
     * logged.
     */
    fun addContact(jid: String, name: String?) {
        scope.launch {
            try {
                val conn = connection ?: return@launch
                val bareJid = JidCreate.bareFrom(normalizeUserJid(jid))
                val roster = Roster.getInstanceFor(conn)
                
                if (!roster.isLoaded) {
                    runCatching { roster.reloadAndWait() }
                }

                if (roster.getEntry(bareJid) == null) {
                    roster.createEntry(bareJid, name, emptyArray())
                }

                conn.sendStanza(conn.stanzaFactory.buildPresenceStanza()
                    .ofType(Presence.Type.subscribe)
                    .to(bareJid)
                    .build())

                pendingOutgoingSubscriptions += bareJid.toString()

                publishCurrentPresence()
                delay(500)
                reloadRosterSnapshot()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to add contact", e)
            }
        }
    }

    /**
     * Returns null without a connection, for an invalid JID, for a contact outside the roster, or
     * when we do not receive its presence. An idle time of 120 s becomes the current time minus
     * 120000 ms, and a negative idle time gives null.
     */
    suspend fun getLastSeenMillis(jid: String): Long? = withContext(Dispatchers.IO) {
        val conn = connection ?: return@withContext null
        val target = runCatching { JidCreate.entityBareFrom(normalizeUserJid(jid)) }.getOrNull() ?: return@withContext null
        val roster = Roster.getInstanceFor(conn)
        val rosterEntry = roster.getEntry(target.asBareJid()) ?: return@withContext null
        if (!rosterEntry.canSeeHisPresence()) return@withContext null

        runCatching {
            val seconds = LastActivityManager.getInstanceFor(conn).getLastActivity(target).idleTime
            if (seconds >= 0) System.currentTimeMillis() - seconds * 1000 else null
        }.getOrElse { 
            Log.w(TAG, "Last activity query failed for $target: ${it.message}")
            null 
        }
    }

    /**
     * Yields up to limit roster JIDs in the roster's iteration order. If the roster is not loaded,
     * it loads it synchronously on the caller's thread, and any failure yields an empty list.
     */
    fun getKnownContactJids(limit: Int = 25): List<String> {
        val conn = connection ?: return emptyList()
        return runCatching {
            val roster = Roster.getInstanceFor(conn)
            if (!roster.isLoaded) runCatching { roster.reloadAndWait() }
            roster.entries
                .asSequence()
                .map { it.jid.toString() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(limit)
                .toList()
        }.getOrDefault(emptyList())
    }

    /**
     * A failed reload is only logged; request pruning and the counter bump still run, so the
     * roster flow rebuilds either way.
     */
    internal fun reloadRosterSnapshot() {
        val conn = connection ?: return
        val roster = Roster.getInstanceFor(conn)
        runCatching { roster.reload() }
            .onFailure { Log.w(TAG, "Roster reload failed: ${it.message}") }

        clearResolvedSubscriptionRequests(roster)
        _avatarUpdates.value += 1
    }

    /**
     * Drops queued requests that now pass the auto-approve test, for example after we add that
     * contact ourselves. An empty list returns early, so nothing is reassigned.
     */
    private fun clearResolvedSubscriptionRequests(roster: Roster) {
        val currentRequests = _subscriptionRequests.value
        if (currentRequests.isEmpty()) return

        _subscriptionRequests.value = currentRequests.filterNot { request ->
            val entry = roster.getEntry(request.asBareJid())
            shouldAutoApproveSubscription(request.asBareJid(), entry)
        }
    }

    /**
     * True when we asked this JID ourselves, when our own subscribe to it is pending on the roster
     * entry, or when we already receive its presence. A null entry with no pending outgoing
     * request gives false.
     */
    private fun shouldAutoApproveSubscription(from: BareJid, entry: RosterEntry?): Boolean {
        if (pendingOutgoingSubscriptions.contains(from.toString())) return true
        if (entry?.isSubscriptionPending == true) return true
        return entry?.canSeeHisPresence() == true
    }

    /**
     * Each call sends a copy with a new stanza id rather than the stored stanza itself; a failed
     * send is logged and not rethrown.
     */
    internal fun publishCurrentPresence() {
        val conn = connection ?: return
        runCatching {
            conn.sendStanza(_currentPresence.value.cloneWithNewId())
        }.onFailure {
            Log.w(TAG, "Failed to publish presence: ${it.message}")
        }
    }

    /**
     * Failures are logged, not thrown, so callers such as the presence listener continue with
     * their later steps.
     */
    internal fun approvePresenceSubscription(jid: Jid) {
        val conn = connection ?: return
        runCatching {
            conn.sendStanza(
                conn.stanzaFactory.buildPresenceStanza()
                    .ofType(Presence.Type.subscribed)
                    .to(jid.asBareJid())
                    .build()
            )
        }.onFailure {
            Log.w(TAG, "Failed to approve subscription for $jid: ${it.message}")
        }
    }

    internal fun requestPresenceSubscription(jid: Jid) {
        val conn = connection ?: return
        runCatching {
            conn.sendStanza(
                conn.stanzaFactory.buildPresenceStanza()
                    .ofType(Presence.Type.subscribe)
                    .to(jid.asBareJid())
                    .build()
            )
        }.onFailure {
            Log.w(TAG, "Failed to request subscription for $jid: ${it.message}")
        }
    }

    /**
     * Returns quietly when the JID is not in the roster. Otherwise it removes the entry and then
     * sends unsubscribe to the JID as given.
     */
    fun removeContact(jid: String) {
        scope.launch {
            try {
                val conn = connection ?: return@launch
                val roster = Roster.getInstanceFor(conn)
                val entry = roster.getEntry(JidCreate.bareFrom(jid)) ?: return@launch
                roster.removeEntry(entry)
                conn.sendStanza(conn.stanzaFactory.buildPresenceStanza().ofType(Presence.Type.unsubscribe).to(jid).build())
            } catch (e: Exception) {
                Log.e(TAG, "Failed to remove contact", e)
            }
        }
    }

    /**
     * The stanza is built on the caller's thread and sent in the scope. _currentPresence changes
     * only after a successful send, so after a failure publishCurrentPresence keeps resending the
     * previous state.
     */
    fun updatePresence(type: Presence.Type, mode: Presence.Mode? = null, status: String? = null) {
        val conn = connection ?: return
        val builder = conn.stanzaFactory.buildPresenceStanza().ofType(type)
        mode?.let { builder.setMode(it) }
        status?.let { builder.setStatus(it) }
        val presence = builder.build()
        
        scope.launch {
            runCatching { conn.sendStanza(presence) }
                .onSuccess { _currentPresence.value = presence }
                .onFailure { Log.w(TAG, "Failed to send presence $type: ${it.message}") }
        }
    }

    /**
     * Resets only the request queue, the pending set and the stored presence; the avatar cache and
     * the presence listener are left as they are.
     */
    fun clear() {
        _subscriptionRequests.value = emptyList()
        pendingOutgoingSubscriptions.clear()
        _currentPresence.value = PresenceBuilder.buildPresence()
            .ofType(Presence.Type.available)
            .build()
    }
}
