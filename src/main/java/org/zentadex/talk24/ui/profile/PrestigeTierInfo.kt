/*
 * Holds the label resource, accent colour and gradient colours for a prestige tier.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.ui.graphics.Color

data class PrestigeTierInfo(
    val labelRes: Int,
    val accent: Color,
    val backgroundStart: Color,
    val backgroundEnd: Color,
)
