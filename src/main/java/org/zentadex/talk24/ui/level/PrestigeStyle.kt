/*
 * Bundles the colors and labels for one prestige level: a tier string, a label resource, and start
 * and end colors for badge and bubble.
 */
package org.zentadex.talk24.ui.level

import androidx.compose.ui.graphics.Color

data class PrestigeStyle(
    val level: Int,
    val tier: String,
    val labelRes: Int,
    val accent: Color,
    val badgeStart: Color,
    val badgeEnd: Color,
    val bubbleStart: Color,
    val bubbleEnd: Color,
    val textColor: Color
)
