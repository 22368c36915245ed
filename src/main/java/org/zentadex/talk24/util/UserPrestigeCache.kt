package org.zentadex.talk24.util

import java.util.concurrent.atomic.AtomicReference

/**
 * Prestige (level/tier) of the current user.
 */
object UserPrestigeCache {
    private val current = AtomicReference(CachedPrestige(1, "bronze"))

    fun update(level: Int, tier: String) {
        // Level 0 or a negative level is stored as 1, and a blank tier is stored as "bronze".
        current.set(CachedPrestige(level = level.coerceAtLeast(1), tier = tier.ifBlank { "bronze" }))
    }

    fun current(): CachedPrestige = current.get()

    /** Serializes the prestige as `level:<level>,<tier>`, e.g. `level:34,gold`. */
    fun serializedHats(): String {
        // A single read keeps level and tier from the same update.
        val snapshot = current()
        return listOf("level:${snapshot.level}", snapshot.tier).joinToString(",")
    }
}

/** The current user's prestige as [UserPrestigeCache] holds it. */
data class CachedPrestige(
    val level: Int,
    val tier: String,
)
