/*
 * Groups seat and roll flags with a nullable first empty seat.
 */
package org.zentadex.talk24.ui.entertainment.core

data class LudoFloatingActionPolicy(
    val isCurrentUserSeated: Boolean,
    val canRoll: Boolean,
    val firstEmptySeat: Int?,
)
