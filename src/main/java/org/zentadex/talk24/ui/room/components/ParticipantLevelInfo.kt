/*
 * Pairs a participant's numeric level with its tier label.
 */
package org.zentadex.talk24.ui.room.components

data class ParticipantLevelInfo(
    val level: Int,
    val tier: String
)
