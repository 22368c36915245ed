/*
 * Immutable snapshot of audio stage connection, audio routing and participant status; the defaults
 * describe a disconnected, unmuted, empty stage with no error.
 */
package org.zentadex.talk24.ui.audio

data class AudioStageRtcState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val muted: Boolean = false,
    val suspendedByPrivateCall: Boolean = false,
    val speakerphoneEnabled: Boolean = false,
    val participantCount: Int = 0,
    val speakerIdentities: Set<String> = emptySet(),
    val poorConnectionIdentities: Set<String> = emptySet(),
    val error: String? = null,
)
