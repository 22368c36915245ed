/*
 * Pairs two flags, enabled and live, both false by default.
 */
package org.zentadex.talk24.ui.roster

data class RoomAudioStageSummary(val enabled: Boolean = false, val live: Boolean = false)
