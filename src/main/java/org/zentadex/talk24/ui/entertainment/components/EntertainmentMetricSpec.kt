/*
 * Pairs a text label with a vector icon in one value type.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.ui.graphics.vector.ImageVector

data class EntertainmentMetricSpec(
    val label: String,
    val icon: ImageVector,
)
