/*
 * Describes a labelled entertainment control with its click handler, enabled by default.
 */
package org.zentadex.talk24.ui.entertainment.core

data class LiveRoomEntertainmentAction(
    val label: String,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
)
