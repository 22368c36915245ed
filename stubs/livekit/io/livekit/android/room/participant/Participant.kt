// Stand-in for the LiveKit Android SDK (see stubs/livekit/README.md): participants without media.
package io.livekit.android.room.participant

import io.livekit.android.room.track.TrackPublication

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant(val identity: Identity?) {
    data class Identity(val value: String)

    var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set
    /**
     * Always false in this stub, unlike LiveKit, where the server's speaker updates set it.
     */
    open val isSpeaking: Boolean get() = false
    val trackPublications: Map<String, TrackPublication> = emptyMap()
}

class LocalParticipant(identity: Identity?) : Participant(identity) {
    var isMicrophoneEnabled: Boolean = false
        private set

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        isMicrophoneEnabled = enabled
        return true
    }
}

class RemoteParticipant(identity: Identity?) : Participant(identity)
