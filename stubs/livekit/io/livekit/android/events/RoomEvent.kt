// Stand-in for the LiveKit Android SDK (see stubs/livekit/README.md): the room events the app
// listens for.
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T>(val events: SharedFlow<T>)

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: Participant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: Participant) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class ConnectionQualityChanged(room: Room, val participant: Participant) : RoomEvent(room)
    /**
     * TrackMuted and TrackUnmuted carry no publication here, unlike LiveKit's events, which also
     * name the muted publication.
     */
    class TrackMuted(room: Room, val participant: Participant) : RoomEvent(room)
    class TrackUnmuted(room: Room, val participant: Participant) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val participant: Participant) : RoomEvent(room)
}
