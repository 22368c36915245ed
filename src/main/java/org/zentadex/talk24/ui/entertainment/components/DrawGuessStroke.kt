/*
 * Holds one stroke as a color, a line width and its list of points.
 */
package org.zentadex.talk24.ui.entertainment.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class DrawGuessStroke(
    val color: Color,
    val width: Float,
    val points: List<Offset>,
)
