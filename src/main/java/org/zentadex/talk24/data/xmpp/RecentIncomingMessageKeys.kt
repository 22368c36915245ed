package org.zentadex.talk24.data.xmpp

/** LRU map of recent incoming message keys, capped at 512 entries (avoids unbounded map growth). */
class RecentIncomingMessageKeys : LinkedHashMap<String, Long>(128, 0.75f, true) {
    /**
     * The map is access-ordered, so the least recently used key is evicted first.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Long>?): Boolean = size > 512
}
