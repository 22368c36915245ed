/*
 * Maps a prestige tier name and level to a display label and colours, and gives the XP needed to
 * reach a level.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.ui.graphics.Color

import kotlin.ranges.coerceAtLeast

import org.zentadex.talk24.R

/**
 * Tier names are matched case-insensitively, so "GOLD" and "gold" give the same result. An unknown
 * name falls back to a choice based on level.
 */
fun prestigeTierInfo(tier: String, level: Int): PrestigeTierInfo = when (tier.lowercase()) {
    "legendary" -> PrestigeTierInfo(R.string.level_tier_legendary, Color(0xFFFBBF24), Color(0xFF3B0764), Color(0xFF7C2D12))
    "silver" -> PrestigeTierInfo(R.string.level_tier_silver, Color(0xFFE5E7EB), Color(0xFF334155), Color(0xFF0F172A))
    "gold" -> PrestigeTierInfo(R.string.level_tier_gold, Color(0xFFFACC15), Color(0xFF713F12), Color(0xFF1E293B))
    "platinum" -> PrestigeTierInfo(R.string.level_tier_platinum, Color(0xFFA7F3D0), Color(0xFF164E63), Color(0xFF1E3A8A))
    "royal" -> PrestigeTierInfo(R.string.level_tier_royal, Color(0xFFE879F9), Color(0xFF312E81), Color(0xFF831843))
    "bronze" -> PrestigeTierInfo(R.string.level_tier_bronze, Color(0xFFF59E0B), Color(0xFF4A2B16), Color(0xFF1F2937))
    else -> when {
        // An unrecognised tier at level 12 shows as silver, and at level 3 as bronze.
        level >= 10 -> PrestigeTierInfo(R.string.level_tier_silver, Color(0xFFE5E7EB), Color(0xFF334155), Color(0xFF0F172A))
        else -> PrestigeTierInfo(R.string.level_tier_bronze, Color(0xFFF59E0B), Color(0xFF4A2B16), Color(0xFF1F2937))
    }
}

/**
 * The threshold grows as 100·(level−1)², computed in Long. Level 1 or below gives 0, level 5 gives
 * 1600, and level 10 gives 8100.
 */
fun xpThresholdForLevel(level: Int): Long {
    val l = (level.coerceAtLeast(1) - 1).toLong()
    return 100L * l * l
}
