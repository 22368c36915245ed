/*
 * Turns incoming XMPP messages into timed server announcements published through a StateFlow.
 * setupAnnouncementListener registers a Smack listener that passes each message to
 * processSpecialMessage. That method drops duplicates, entry messages and untrusted senders, then
 * classifies what is left as VIP, gold or silver using keywords from AppSettings. Matched
 * announcements are appended to the list and later removed by dismissAnnouncement, either from a
 * timer or from a caller. VIPs are queued so only the earliest runs a timer, while each gold or
 * silver announcement gets its own; dropping the connection clears everything.
 */
package org.zentadex.talk24.data.xmpp

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.StanzaTypeFilter
import org.jivesoftware.smack.packet.Message
import org.zentadex.talk24.R
import org.zentadex.talk24.data.AppSettings
import org.zentadex.talk24.model.AnnouncementType
import org.zentadex.talk24.model.ServerAnnouncement
import org.zentadex.talk24.util.parseTalk24EntryMessage
import java.util.Collections
import java.util.Locale

/**
 * Settings are read through getAppSettings on every message, so changes to keywords, host and
 * durations apply from the next message on.
 */
class XmppAnnouncementHandler(
    context: Context,
    scope: CoroutineScope,
    private val getAppSettings: () -> AppSettings,
) : XmppBaseHandler(context, scope) {

    /**
     * Kept in arrival order; the first VIP in this list is the one whose timer is running.
     */
    private val _announcements = MutableStateFlow<List<ServerAnnouncement>>(emptyList())
    val announcements: StateFlow<List<ServerAnnouncement>> = _announcements.asStateFlow()

    /**
     * Stored so that a later setupAnnouncementListener call can remove this listener before adding
     * a new one.
     */
    private var stanzaListener: StanzaListener? = null

    /**
     * Timer of the VIP currently on display; only one VIP timer is tracked at a time.
     */
    private var vipTimerJob: Job? = null

    /**
     * Async stanza listeners run on Smack's own threads, so both duplicate caches use synchronized
     * collections.
     */
    private val recentlySeenStanzaIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Maps each body text to the time it was last accepted, so repeats within recentCacheTimeoutMs
     * are dropped.
     */
    private val recentlyProcessedTexts = Collections.synchronizedMap(mutableMapOf<String, Long>())
    private val recentCacheTimeoutMs = 60 * 1000L

    private var lastRawText: String? = null
    private var repeatCount = 0

    /**
     * Clears all announcement state when the connection is dropped.
     */
    override fun onConnectionChanged(newConnection: AbstractXMPPConnection?) {
        super.onConnectionChanged(newConnection)
        if (newConnection == null) {
            vipTimerJob?.cancel()
            vipTimerJob = null
            _announcements.value = emptyList()
            lastRawText = null
            repeatCount = 0
            stanzaListener = null
            recentlySeenStanzaIds.clear()
            recentlyProcessedTexts.clear()
        }
    }

    /**
     * Removes the announcement by id; an id that is no longer listed leaves the list unchanged.
     * The displayed VIP is identified before removal, because afterwards find would return the
     * next VIP. Only dismissing that displayed VIP advances the queue, while dismissing a waiting
     * VIP just drops it.
     */
    fun dismissAnnouncement(announcement: ServerAnnouncement) {
        val currentVip = _announcements.value.find { it.type == AnnouncementType.VIP }
        val wasTopVip = currentVip?.id == announcement.id

        _announcements.update { list -> list.filter { it.id != announcement.id } }
        Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Dismissed: ${announcement.id}. Remaining: ${_announcements.value.size}")

        if (announcement.type == AnnouncementType.VIP && wasTopVip) {
            checkNextVip()
        }
    }

    /**
     * With VIPs A, B and C queued, dismissing A cancels any timer and starts B's, while C keeps
     * waiting.
     */
    private fun checkNextVip() {
        vipTimerJob?.cancel()
        val nextVip = _announcements.value.find { it.type == AnnouncementType.VIP }
        if (nextVip != null) {
            Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Starting next VIP in queue: ${nextVip.id}")
            startVipTimer(nextVip)
        }
    }

    /**
     * Overwrites vipTimerJob without cancelling it, so callers either cancel first or call it only
     * when no other VIP is listed.
     */
    private fun startVipTimer(announcement: ServerAnnouncement) {
        vipTimerJob = scope.launch {
            delay(announcement.durationMs)
            dismissAnnouncement(announcement)
        }
    }

    /**
     * Returns without a connection, so a connection must be set first. Removing the stored
     * listener first stops repeated calls on one connection from handling each message twice.
     */
    fun setupAnnouncementListener() {
        val conn = connection ?: return
        
        stanzaListener?.let { conn.removeAsyncStanzaListener(it) }

        val newListener = StanzaListener { packet ->
            if (packet is Message) processSpecialMessage(packet)
        }
        
        stanzaListener = newListener
        
        conn.addAsyncStanzaListener(newListener, StanzaTypeFilter.MESSAGE)
        Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Listener registered on connection: ${conn.hashCode()}")
    }

    /**
     * Checks run in order: stanza id, repeated text, entry message, sender, then keywords. Any
     * failing check ends processing without an announcement.
     */
    fun processSpecialMessage(message: Message) {
        val stanzaId = message.stanzaId
        if (stanzaId != null) {
            if (recentlySeenStanzaIds.contains(stanzaId)) {
                Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Ignored duplicate Stanza ID: $stanzaId")
                return
            }
            recentlySeenStanzaIds.add(stanzaId)
            // The id set is emptied rather than trimmed once it passes 200 entries, so an id seen
            // before the clear is accepted again.
            if (recentlySeenStanzaIds.size > 200) recentlySeenStanzaIds.clear()
        }

        // Falls back to the first body when there is no default body, and returns when the message
        // has no body.
        val rawText = (message.body ?: message.bodies.firstOrNull()?.message ?: return).trim()
        val now = System.currentTimeMillis()

        // Example: the same text arriving again at 30 s is dropped, while at 61 s it is processed
        // and its timestamp renewed.
        val lastSeen = recentlyProcessedTexts[rawText]
        if (lastSeen != null && (now - lastSeen) < recentCacheTimeoutMs) {
            Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Ignored duplicate raw text within timeout.")
            return
        }
        // Stored before the sender and keyword checks, so a repeat inside the window is dropped
        // even if the first copy was rejected.
        recentlyProcessedTexts[rawText] = now
        // Expired entries are pruned only once the map passes 50, so it can hold more than 50 live
        // entries.
        if (recentlyProcessedTexts.size > 50) {
            recentlyProcessedTexts.entries.removeIf { (now - it.value) > recentCacheTimeoutMs }
        }

        if (parseTalk24EntryMessage(rawText, message.toXML().toString()) != null) {
            Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Talk24 entry message ignored by announcement pipeline.")
            return
        }

        // A missing subject becomes an empty string, which never equals a keyword because blank
        // keywords are filtered out.
        val subjectText = (message.subject
            ?: message.subjects.firstOrNull()?.subject)
            ?.trim()
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        val settings = getAppSettings()
        val sender = message.from?.domain?.toString()?.lowercase(Locale.ROOT)
        
        if (sender != null) {
            val serviceDomain = connection?.xmppServiceDomain?.toString()?.lowercase(Locale.ROOT).orEmpty()
            // A sender passes only as a bare domain JID with no local part. Its domain must equal,
            // or be a subdomain of, the fixed domain, the configured host or the connection's
            // service domain.
            val isTrustedSender = message.from?.hasLocalpart() != true &&
                                  (isDomainOrSubdomain(sender, "messenger.example") ||
                                  isDomainOrSubdomain(sender, settings.host.trim().lowercase(Locale.ROOT)) ||
                                  isDomainOrSubdomain(sender, serviceDomain))
            
            if (!isTrustedSender) {
                Log.w("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Rejected: Sender '${message.from}' not trusted.")
                return
            }
        }

        // Example: 'VIP:\n Hello   all' becomes 'VIP: Hello all'. Matching uses the lowercased
        // copy, while the display keeps the original case.
        val text = rawText.replace(Regex("[\\n\\r\\t]+"), " ").replace(Regex("\\s+"), " ").trim()
        val normalized = text.lowercase(Locale.ROOT)
        
        // A setting of 'vip, Urgent,,' yields ['vip', 'urgent'].
        val vipKeywords = settings.vipKeywords.split(',').map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }
        val silverKeywords = settings.silverKeywords.split(',').map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }
        val goldKeywords = settings.goldKeywords.split(',').map { it.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }

        var matchedType: AnnouncementType? = null
        var matchedKeyword: String? = null

        // A subject equal to a whole keyword decides the type first, checked as VIP, then gold,
        // then silver.
        when {
            vipKeywords.contains(subjectText) -> { matchedType = AnnouncementType.VIP; matchedKeyword = subjectText }
            goldKeywords.contains(subjectText) -> { matchedType = AnnouncementType.GOLD; matchedKeyword = subjectText }
            silverKeywords.contains(subjectText) -> { matchedType = AnnouncementType.SILVER; matchedKeyword = subjectText }
        }

        if (matchedType == null) {
            // Body keywords must begin the normalized text and are tried in the same order, taking
            // the first match in each list.
            vipKeywords.find { isMatch(normalized, it) }?.let { matchedType = AnnouncementType.VIP; matchedKeyword = it }
                ?: goldKeywords.find { isMatch(normalized, it) }?.let { matchedType = AnnouncementType.GOLD; matchedKeyword = it }
                ?: silverKeywords.find { isMatch(normalized, it) }?.let { matchedType = AnnouncementType.SILVER; matchedKeyword = it }
        }

        if (matchedType != null) {
            Log.i("AnnouncementHandler", "--------------------------------------------------")
            Log.i("AnnouncementHandler", "[ANNOUNCEMENT_RECEIVED]")
            Log.i("AnnouncementHandler", "TYPE: ${message.type}")
            Log.i("AnnouncementHandler", "FROM: ${message.from}")
            Log.i("AnnouncementHandler", "SUBJECT: '$subjectText'")
            Log.i("AnnouncementHandler", "BODY: '$rawText'")
            Log.i("AnnouncementHandler", "--------------------------------------------------")

            val kw = matchedKeyword
            // The keyword is cut from the front by its length, so 'VIP Hello' with keyword 'vip'
            // yields 'Hello'. When only the subject matched, the whole text is kept.
            val announcementText = if (kw != null && normalized.startsWith(kw)) {
                text.substring(normalized.indexOf(kw) + kw.length).trim()
            } else {
                text
            }.trim { !it.isLetterOrDigit() && !it.isArabicChar() }

            // Text that is only a room invite is shown as a localized line built from the room's
            // local part and an optional nickname. Other text is shown with addresses reduced to
            // their local parts.
            val roomJid = findRoomJid(text, settings.mucHost)
            val roomName = roomJid?.substringBefore("@").orEmpty()
            val inviteNick = findInviteNickname(text)
            val displayText = if (roomJid != null && isRoomInviteOnly(announcementText)) {
                if (inviteNick.isNullOrBlank()) {
                    context.getString(R.string.announcement_room_invite_with_room, roomName)
                } else {
                    context.getString(R.string.announcement_room_invite_with_room_from, roomName, inviteNick)
                }
            } else {
                sanitizeVisibleServerText(announcementText.ifBlank { text })
            }

            val duration = when (matchedType) {
                AnnouncementType.VIP -> settings.vipDurationMs
                AnnouncementType.SILVER -> settings.silverDurationMs
                AnnouncementType.GOLD -> settings.goldDurationMs
                else -> 30000L
            }

            Log.i("AnnouncementHandler", "[ANNOUNCEMENT_MATCHED] Detected $matchedType! Display Text: $announcementText")
            
            // An identical body already on screen is skipped, even if it comes later under a new
            // stanza id.
            if (_announcements.value.any { it.rawText == rawText }) {
                Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Ignored: Same content already active.")
                return
            }
            
            val announcement = ServerAnnouncement(
                type = matchedType!!,
                rawText = rawText,
                displayText = displayText,
                roomJid = roomJid,
                durationMs = duration
            )

            // Evaluated before the append: only a VIP arriving while no VIP is listed starts a
            // timer, and later ones wait for checkNextVip.
            val isInitialVip = matchedType == AnnouncementType.VIP && _announcements.value.none { it.type == AnnouncementType.VIP }

            _announcements.update { it + announcement }

            if (matchedType == AnnouncementType.VIP) {
                if (isInitialVip) startVipTimer(announcement)
            } else {
                // Gold and silver timers are not tracked, so a disconnect does not cancel them.
                scope.launch {
                    delay(duration)
                    dismissAnnouncement(announcement)
                }
            }
        } else if (message.type == Message.Type.headline) {
            Log.d("AnnouncementHandler", "[ANNOUNCEMENT_DEBUG] Headline message did not match Talk24 announcement keywords.")
        }

    }

    // The keyword must be followed by the end of the text or a character that is neither a letter, a digit nor Arabic.
    private fun isMatch(body: String, keyword: String): Boolean = body.startsWith(keyword) && 
        (body.length == keyword.length || !body[keyword.length].let { it.isLetterOrDigit() || it.isArabicChar() })

    /**
     * Treats the Arabic Unicode block as word characters, alongside letters and digits.
     */
    private fun Char.isArabicChar(): Boolean {
        return this.code in 0x0600..0x06FF
    }

    /**
     * With base 'host.org', 'chat.host.org' matches but 'evilhost.org' does not, because the
     * suffix must start with a dot. A blank base never matches.
     */
    private fun isDomainOrSubdomain(domain: String, base: String): Boolean {
        if (base.isBlank()) return false
        return domain == base || domain.endsWith(".$base")
    }

    private fun findRoomJid(text: String, mucHost: String): String? {
        val fullJidRegex = Regex("([a-zA-Z0-9._-]+@[a-zA-Z0-9.-]+(?:\\.[a-zA-Z]{2,})?)")
        val roomShortcutRegex = Regex("(?i)muc:([a-zA-Z0-9._-]+)")

        roomShortcutRegex.find(text)?.groupValues?.get(1)?.let { return "$it@$mucHost" }
        return fullJidRegex.findAll(text)
            .map { it.value }
            .firstOrNull { it.contains("conference") || it.contains("@$mucHost") }
    }

    private fun isRoomInviteOnly(text: String): Boolean {
        val stripped = text.replace(Regex("(?i)\\bnick:.+$"), "").trim()
        if (stripped.startsWith("muc:", ignoreCase = true)) return true
        return Regex("^[a-zA-Z0-9._-]+@").containsMatchIn(stripped)
    }

    /**
     * 'muc:lobby nick: Sam' gives 'Sam', and a blank value gives null.
     */
    private fun findInviteNickname(text: String): String? {
        return Regex("(?i)\\bnick:(.+)$")
            .find(text)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    private fun sanitizeVisibleServerText(text: String): String {
        return text.replace(Regex("\\b([a-zA-Z0-9._%+-]+)@[a-zA-Z0-9.-]+(?:\\.[a-zA-Z]{2,})?\\b")) { match ->
            match.groupValues[1]
        }
    }

}
