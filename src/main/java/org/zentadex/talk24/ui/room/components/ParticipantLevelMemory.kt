/*
 * Caches participant levels in memory for two minutes in a ConcurrentHashMap shared across
 * threads, keyed by lowercased bare JID.
 */
package org.zentadex.talk24.ui.room.components

import android.os.SystemClock

import java.util.concurrent.ConcurrentHashMap

/**
 * Short-lived cache of participant levels, keyed by lowercased bare JID.
 */
object ParticipantLevelMemory {
    private const val ttlMs = 120_000L
    private val values = ConcurrentHashMap<String, Pair<Long, ParticipantLevelInfo>>()

    fun get(bareJid: String): ParticipantLevelInfo? {
        val key = bareJid.substringBefore("/").lowercase()
        val hit = values[key] ?: return null
        // An entry stored at 10,000 ms stays valid through 130,000 ms, and a later read removes
        // it.
        return if (SystemClock.elapsedRealtime() - hit.first <= ttlMs) hit.second else {
            values.remove(key); null
        }
    }

    fun put(bareJid: String, info: ParticipantLevelInfo) {
        // Overwriting an entry resets its age.
        values[bareJid.substringBefore("/").lowercase()] = SystemClock.elapsedRealtime() to info
    }
}
