/*
 * Describes a button an activity offers; route defaults to null, as in the audio stage's Store
 * action, and every flag defaults to false.
 */
package org.zentadex.talk24.ui.entertainment.core

import androidx.compose.ui.graphics.vector.ImageVector

data class EntertainmentActivityAction(
    val kind: EntertainmentActionKind,
    val labelRes: Int,
    val icon: ImageVector,
    val route: String? = null,
    val iconOnly: Boolean = false,
    val promoted: Boolean = false,
    val debugOnly: Boolean = false,
)
