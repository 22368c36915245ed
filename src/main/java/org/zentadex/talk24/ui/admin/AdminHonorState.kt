/*
 * Reads a user's honor-level status and the tier rule table from data forms, and gives the XP
 * threshold for a level. Status fields default to zero XP, level 1 and tier "bronze", and a blank
 * user falls back to the caller's value. Rules come from colon-separated entries in the "rules"
 * field and are returned sorted by minimum level.
 */
package org.zentadex.talk24.ui.admin

import org.jivesoftware.smackx.xdata.packet.DataForm

internal fun parseHonorLevelStatus(form: DataForm?, fallbackUser: String): HonorLevelStatus {
    val values = form?.fields?.associate { it.fieldName to it.valuesAsString }.orEmpty()
    return HonorLevelStatus(
            user = values["user"]?.firstOrNull().orEmpty().ifBlank { fallbackUser },
            xp = values["xp"]?.firstOrNull()?.toLongOrNull() ?: 0L,
            rechargeXp = values["recharge_xp"]?.firstOrNull()?.toLongOrNull() ?: 0L,
            activityScore = values["activity_score"]?.firstOrNull()?.toLongOrNull() ?: 0L,
            level = values["level"]?.firstOrNull()?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            tier = values["tier"]?.firstOrNull()?.ifBlank { "bronze" } ?: "bronze"
    )
}

internal fun parseHonorLevelRules(form: DataForm?): List<HonorLevelRule> {
    return form?.fields.orEmpty()
            .firstOrNull { it.fieldName == "rules" }
            ?.valuesAsString
            .orEmpty()
            .mapNotNull { value ->
                val parts = value.split(":", limit = 11)
                // With limit 11, the last part keeps any further colons. Entries with fewer than
                // 11 parts are skipped.
                if (parts.size < 11) return@mapNotNull null
                // maxLevel stays a raw string. Effects are comma-separated and trimmed, blanks are
                // removed, and duplicates collapse in the set.
                HonorLevelRule(
                        tier = parts[0],
                        minLevel = parts[1].toIntOrNull()?.coerceAtLeast(1) ?: 1,
                        maxLevel = parts[2],
                        titlePrefix = parts[3],
                        ribbonLabel = parts[4],
                        borderStyle = parts[5],
                        glowColor = parts[6],
                        effects = parts[7].split(",").map { it.trim() }.filter { it.isNotBlank() }.toSet(),
                        textColor = parts[8],
                        showLevelInDisplayName = parts[10].equals("true", ignoreCase = true)
                )
            }
            .sortedBy { it.minLevel }
}

/**
 * Levels below 1 count as 1, so level 1 needs 0 XP, level 2 needs 500 and level 3 needs 1500. The
 * math is done in Long so large levels do not overflow Int.
 */
internal fun xpThresholdForAdminLevel(level: Int): Long {
    val safeLevel = level.coerceAtLeast(1).toLong()
    return 250L * (safeLevel - 1L) * safeLevel
}
