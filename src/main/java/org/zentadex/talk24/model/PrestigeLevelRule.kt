/*
 * Immutable rule tying a tier and minimum level to titles, visual styling, features, a priority
 * and an enabled flag.
 */
package org.zentadex.talk24.model

data class PrestigeLevelRule(
    val tier: String,
    val minLevel: Int,
    val titleAr: String,
    val titleEn: String,
    val titleDe: String,
    val accent: String,
    val icon: String,
    val features: List<String>,
    val bubbleStyle: String,
    val priority: Int,
    val enabled: Boolean
)
