/*
 * Tracks recently marked Ludo games and activity instances for ttlMs each, in two separate maps. A
 * query counts a key as closed while no more than ttlMs has passed since its mark, and it drops
 * the key once that time has passed. Each mark prunes its own map, so expired keys never pile up.
 * Blank ids are ignored throughout.
 */
package org.zentadex.talk24.ui.entertainment.core

class RoomActivityCloseTracker(
    private val ttlMs: Long = 30_000L,
) {
    private val ludoGames = mutableMapOf<String, Long>()
    private val activities = mutableMapOf<String, Long>()

    fun markLudoGame(gameId: String) {
        if (gameId.isBlank()) return
        prune(ludoGames)
        ludoGames[gameId] = System.currentTimeMillis()
    }

    fun clearLudoGame(gameId: String) {
        if (gameId.isBlank()) return
        ludoGames.remove(gameId)
    }

    fun clearLudoGames() {
        ludoGames.clear()
    }

    fun isLudoGameClosed(gameId: String): Boolean {
        if (gameId.isBlank()) return false
        return isClosed(ludoGames, gameId)
    }

    fun markActivity(activityId: String, instanceId: String) {
        if (activityId.isBlank() || instanceId.isBlank()) return
        prune(activities)
        activities[activityKey(activityId, instanceId)] = System.currentTimeMillis()
    }

    fun clearActivity(activityId: String, instanceId: String) {
        if (activityId.isBlank() || instanceId.isBlank()) return
        activities.remove(activityKey(activityId, instanceId))
    }

    fun isActivityClosed(activityId: String, instanceId: String): Boolean {
        if (activityId.isBlank() || instanceId.isBlank()) return false
        return isClosed(activities, activityKey(activityId, instanceId))
    }

    private fun isClosed(source: MutableMap<String, Long>, key: String): Boolean {
        val openedAt = source[key] ?: return false
        // With the default of 30000 ms, a mark made at 1000 reads as closed up to 31000 and is
        // removed when queried after that.
        val closed = System.currentTimeMillis() - openedAt <= ttlMs
        if (!closed) source.remove(key)
        return closed
    }

    private fun prune(source: MutableMap<String, Long>) {
        val now = System.currentTimeMillis()
        source.entries.removeAll { now - it.value > ttlMs }
    }

    /**
     * Ids are trimmed here, so padded activity ids share a key; Ludo game ids are used as given.
     */
    private fun activityKey(activityId: String, instanceId: String): String =
        "${activityId.trim()}:${instanceId.trim()}"
}
