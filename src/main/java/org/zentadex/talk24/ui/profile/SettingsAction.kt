/*
 * Describes one settings row as a title, an icon and a click callback.
 */
package org.zentadex.talk24.ui.profile

import androidx.compose.ui.graphics.vector.ImageVector

data class SettingsAction(
    val title: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
)
