/*
 * The display result of slot777Tier: a label string resource, an accent color and a win flag.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.Color

internal data class Slot777Tier(
    @param:StringRes val labelRes: Int,
    val accent: Color,
    val isWinning: Boolean
)
