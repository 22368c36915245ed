package org.zentadex.talk24.model

/**
 * roomName may be null; the four boolean flags default to false when omitted.
 */
data class DiscoveredRoom(
    val roomJid: String,
    val roomName: String?,
    val canViewOccupants: Boolean = false,
    val audioStageEnabled: Boolean = false,
    val audioStageConfigured: Boolean = false,
    val audioStageLive: Boolean = false
)
