/*
 * Describes one honor tier rule: its minimum level, titles in three languages, accent colour,
 * icon, features and bubble style.
 */
package org.zentadex.talk24.ui.admin

/**
 * The defaults describe an enabled gold tier that starts at level 25.
 */
data class HonorLevelRule(
    val tier: String = "gold",
    val minLevel: Int = 25,
    val titleAr: String = "عضو ذهبي",
    val titleEn: String = "Gold member",
    val titleDe: String = "Gold-Mitglied",
    val accent: String = "#FFD166",
    val icon: String = "crown",
    val features: Set<String> = setOf("badge", "bubble", "profile_glow"),
    val bubbleStyle: String = "gold_glow",
    val enabled: Boolean = true
)
