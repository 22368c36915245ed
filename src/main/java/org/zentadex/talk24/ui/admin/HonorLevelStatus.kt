package org.zentadex.talk24.ui.admin

/**
 * Immutable snapshot of one user's xp, activity score, level and tier, defaulting to level 1
 * bronze.
 */
data class HonorLevelStatus(
    val user: String = "",
    val xp: Long = 0,
    val rechargeXp: Long = 0,
    val activityScore: Long = 0,
    val level: Int = 1,
    val tier: String = "bronze"
)
