// Stand-in for the LiveKit Android SDK (see stubs/livekit/README.md): tracks carry no media.
package io.livekit.android.room.track

open class Track(val name: String)

class RemoteAudioTrack(name: String) : Track(name) {
    var started: Boolean = false
        private set
    var volume: Double = 1.0
        private set

    fun start() {
        started = true
    }

    fun setVolume(volume: Double) {
        this.volume = volume
    }
}

class TrackPublication(val track: Track?)
